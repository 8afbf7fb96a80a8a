package com.ralnonix.apk.gjjquery;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
