/*
 * Tells which build flavor is active by comparing a fixed flavor string with two known names,
 * ignoring case by lowercasing both sides.
 */
package com.drasano.idepstech.utils;

/**
 * Description：获取版本类型工具
 */
public class FlavorUtils {
    private static final String FLAVOR_EUTTO = "Brandco";
    private static final String FLAVOR_DEPSTECH_GOOGLE = "Acme_GooglePlay";

    public static boolean isEutto() {
        String flavor = "AcmeMedia_GooglePlay".toLowerCase();
        return flavor.equals(FLAVOR_EUTTO.toLowerCase());
    }

    public static boolean isDepstech() {
        String flavor = "AcmeMedia_GooglePlay".toLowerCase();
        return flavor.equals(FLAVOR_DEPSTECH_GOOGLE.toLowerCase());
    }
}
