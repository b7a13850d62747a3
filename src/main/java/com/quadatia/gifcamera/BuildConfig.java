package com.quadatia.gifcamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
