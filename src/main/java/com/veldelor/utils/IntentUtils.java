/*
 * Starts toClass from the given activity with the optional extras, then finishes the calling
 * activity when isClosed is true.
 */
package com.veldelor.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

	public class IntentUtils {


	    public static void toActivity(Activity context, Class<?> toClass, Bundle data,
	                                  boolean isClosed) {
	        Intent intent = new Intent(context, toClass);
	        if (data != null)
	            intent.putExtras(data);
	        context.startActivity(intent);
	        if (isClosed)
	            context.finish();
	    }


}
