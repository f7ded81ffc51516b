package com.lanravan.photohide;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
