package com.velsalio.ecardkeyc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
