/*
 * Gives the API base URL from the calveria.api.base system property, else a fixed default.
 */
package com.calveria.util;

public class URLHelper {

    public static String base() {
        return System.getProperty("calveria.api.base", "https://get.service.example/api/");
    }
}
