package com.calveria.util;

public class URLHelper {

    public static String base() {
        return "https://get.service.example/api/";
    }
}
