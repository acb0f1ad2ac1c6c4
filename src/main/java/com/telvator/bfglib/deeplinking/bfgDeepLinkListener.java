/*
 * Receives a deep link with its conversion data map and an error text.
 */
package com.telvator.bfglib.deeplinking;

import java.util.Map;

public interface bfgDeepLinkListener {
    void onDeepLinkReceived(String deepLink, Map<String, String> conversionData, String error);
}
