package com.dalnemex.TinyTERM.Lite;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
