package com.quarovio.undersky;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
