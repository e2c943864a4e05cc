package com.lorvetix.glzh.uc;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
