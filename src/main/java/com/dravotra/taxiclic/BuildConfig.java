package com.dravotra.taxiclic;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
