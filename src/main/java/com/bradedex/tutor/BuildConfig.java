package com.bradedex.tutor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
