package com.pridenix.AA_Rescue;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
