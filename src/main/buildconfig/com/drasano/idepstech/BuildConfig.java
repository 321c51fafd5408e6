package com.drasano.idepstech;

/** What Gradle would generate for the app: this is the debug build. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.drasano.idepstech";
    public static final String VERSION_NAME = "3.6.0";
}
