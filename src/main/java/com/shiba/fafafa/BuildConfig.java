package com.shiba.fafafa;

/**
 * The build's constants: the app is built for the heishisdk flavor.
 */
public final class BuildConfig {
    public static final String FLAVOR = "heishisdk";
}
