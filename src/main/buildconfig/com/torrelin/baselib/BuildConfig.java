package com.torrelin.baselib;

/** What Gradle would generate for the baselib module: this is the debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
