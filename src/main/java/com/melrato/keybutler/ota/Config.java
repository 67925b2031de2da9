/*
 * Holds app-wide switches, backend addresses, timer delays in milliseconds, generation limits and
 * date patterns that other classes read as static fields.
 */
package com.melrato.keybutler.ota;

public class Config {
    public static boolean isProduction = true;
    /**
     * Evaluated once when the class initializes, from the starting value of isProduction, so later
     * assignments to isProduction do not change it.
     */
    public static final boolean ENABLE_LOGGING = !isProduction;
    public static final boolean ENABLE_PENDING_REQUEST_SERVICE = true;
    public static final boolean ENABLE_EVENT_PUSHING_SERVICE = true;
    public static final boolean ENABLE_EVENT_POLLING_SERVICE = true;

    public static String FRONTEND_DOMAIN = "http://www.keyportal.example/";
    public static String BACKEND_DOMAIN_PRODUCTION = "https://api.keyportal.example";
    public static String BACKEND_DOMAIN_TESTBED = "https://test.api.keyportal.example";


    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final int GENERAL_FIRST_DELAY = (60 * 1000) * 2;
    /**
     * 60 * 1000 * 25 * 60 = 90,000,000 ms, which is 25 hours.
     */
    public static final int GENERAL_NORMAL_DELAY = (60 * 1000) * 25 * 60;

    /**
     * 60,000 / 2 = 30,000 ms, half a minute.
     */
    public static final int POLLER_FIRST_DELAY = (60 * 1000) / 2;
    public static final int POLLER_NORMAL_DELAY = (60 * 1000) * 15;

    public static final int SENDER_FIRST_DELAY = (60 * 1000) * 1;
    public static final int SENDER_YOUNG_DELAY = (60 * 1000) * 5;
    public static final int SENDER_MIDDLE_DELAY = (60 * 1000) * 60;
    public static final int SENDER_OLD_DELAY = (60 * 1000) * 25 * 60;

    public static final int GENERATION_YOUNG_MAX = 11;
    public static final int GENERATION_MIDDLE_MAX = 100;
    /**
     * Integer.MAX_VALUE means no int value can exceed this limit.
     */
    public static final int GENERATION_OLD_MAX = Integer.MAX_VALUE;

    public static final int MAX_EVENT_COUNT = 1000;
    public static final boolean ENABLE_GENERAL_SERVICE = true;

    public static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String LOG_VERSION = "1";
    public static final String LOG_VERSION_CLIENT_SYNC = "2";
    /**
     * The quoted 'T' is a literal separator between date and time, and the pattern carries no zone
     * offset.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
}
