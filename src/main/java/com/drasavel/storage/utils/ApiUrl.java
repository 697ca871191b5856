package com.drasavel.storage.utils;

/**
 * Base addresses of the API. PrefsHelper.getUrl falls back to PRODUCTION_URL.
 */
public class ApiUrl {
    public static final String PRODUCTION_URL = "https://api.example.com/api/";
    public static final String STAGING_URL = "https://staging.example.com/api/";
}
