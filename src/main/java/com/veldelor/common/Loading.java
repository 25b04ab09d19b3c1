package com.veldelor.common;

/** The loading dialog of the answering requests; the same as CommonLoading. */
public class Loading extends CommonLoading {
}
