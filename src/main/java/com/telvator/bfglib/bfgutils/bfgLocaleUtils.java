package com.telvator.bfglib.bfgutils;

import java.util.Locale;

public class bfgLocaleUtils {
    /**
     * The device's locale as language_COUNTRY, e.g. en_US; the language alone when no country is set.
     */
    public static String getFormattedLocale() {
        Locale locale = Locale.getDefault();
        return bfgTextUtils.isEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}
