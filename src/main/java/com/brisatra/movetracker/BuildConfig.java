package com.brisatra.movetracker;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
