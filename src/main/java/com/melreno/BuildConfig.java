package com.melreno;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
