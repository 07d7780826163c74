package com.bellelor.radiokenya.helpers;

/**
 * Names in the station store.
 */
public class AppConfig {

    public static String getStationsCollection() {
        return "stations";
    }
}
