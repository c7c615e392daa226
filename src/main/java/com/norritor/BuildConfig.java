package com.norritor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
