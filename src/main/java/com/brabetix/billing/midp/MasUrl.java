/*
 * Holds billing settings as public, static, non-final fields: button labels, messages, a record
 * store name, several URLs, and trial and expiration limits. It has no logic of its own, and any
 * code can read or reassign the values at runtime.
 */
package com.brabetix.billing.midp;

public class MasUrl
{

    // These are the definition for Mas Url

    public static String CLIENT_TIMED_PURCHASE_BUTTON_LABEL = null;
    public static String CLIENT_TIMED_DECLINE_BUTTON_LABEL = null;
    public static String MAS_CLIENT_TIMED_EXPIRATION_URL = null;
    public static String DEFAULT_CLIENT_TIMED_RESPONSE_MESSAGE = null;
    public static int MAS_EXPIRATION_LAUNCHES = 1;
    public static long MAS_EXPIRATION_DATE = -1L;
    public static String BILLING_DESC = "";
    public static int IS_ACTIVE = 0;
    public static String MAS_ACTIVERUN_URL = 
        "http://10.0.0.172/4g/w?d=SonyEricssonK700c&url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DTrialActiveRun%26key%3DYOUR_KEY%26appid%3DYOUR_APP_ID";
    /**
     * Most String fields start null, so code reading them must allow for null until they are
     * assigned.
     */
    public static String DISPLAY_MESSAGE = null;
    public static String OTA_NOTIFICATION_URL = null;
    public static String OTA_NOTIFICATION_RECORD_STORE = null;
    /**
     * Try limits start at -1, as does MAS_EXPIRATION_DATE, while MAS_EXPIRATION_LAUNCHES starts at
     * 1 and IS_ACTIVE at 0.
     */
    public static int MAS_OVERSTEP_DOWNLOAD_BY_DAYS_TRY_DAYS = -1;
    public static String MAS_OVERSTEP_DOWNLOAD_BY_DAYS_BILLING_URL = null;
    public static int MAS_OVERSTEP_DOWNLOAD_BY_TIMES_TRY_TIMES = -1;
    public static String MAS_OVERSTEP_DOWNLOAD_BY_TIMES_BILLING_URL = null;
    public static int MAS_PRELOAD_APP_TRY_TIMES = -1;
    public static String MAS_PRELOAD_APP_BASE_BILLING_URL = null;
    public static String MAS_SUBSCRIPTION_BASE_BILLING_URL = null;

    public static String MAS_PACKET_BASE_BILLING_URL = null;
    
}
