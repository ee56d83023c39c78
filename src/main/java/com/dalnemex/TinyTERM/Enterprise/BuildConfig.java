package com.dalnemex.TinyTERM.Enterprise;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
