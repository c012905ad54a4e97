package com.minenix.sp;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
