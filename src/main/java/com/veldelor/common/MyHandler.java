/*
 * Declares an empty Handler subclass that adds no behavior of its own.
 */
package com.veldelor.common;

import android.os.Handler;

public class MyHandler extends Handler {
}
