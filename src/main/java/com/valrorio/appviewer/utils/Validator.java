/*
 * Two stateless checks: Android's URLUtil judges a URL, and an email must be non-empty and fully
 * match the platform EMAIL_ADDRESS pattern.
 */
package com.valrorio.appviewer.utils;

import android.util.Patterns;
import android.webkit.URLUtil;

import com.valrorio.meridian.internal.util.Strings;

public class Validator {
    public static boolean isURLValid(String url) {
        return URLUtil.isValidUrl(url);
    }

    public static boolean isEmailValid(String email) {
        return !Strings.isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
