package com.dalravan.padrepio.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
