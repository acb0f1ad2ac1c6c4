package com.telvator.bfglib.bfgnetworking;

import java.util.regex.Pattern;

public class MockVolleyJsonRequest {
    final private static String TAG = "MockVolleyJsonRequest";

    public String urlPattern;
    public String bodyPattern;
    public String method;

    private Pattern mUrlPattern = null;
    private Pattern mBodyPattern = null;

    public boolean matchesUrl(String url) {
        if (urlPattern == null || url == null) return false;

        // The compiled pattern is cached, so assigning urlPattern again after the first call has
        // no effect; an invalid fragment throws PatternSyntaxException here.
        if (mUrlPattern == null && urlPattern != null) mUrlPattern = Pattern.compile(".*" + urlPattern + ".*");

        if (mUrlPattern != null) {
            return mUrlPattern.matcher(url).matches();
        }

        return false;
    }

    public boolean matchesBody(String body)
    {
        // A null or empty body never matches, even when bodyPattern is ".*".
        if (bodyPattern == null || body == null || body.length() <= 0) return false;
        if (mBodyPattern == null && bodyPattern != null) mBodyPattern = Pattern.compile(".*" + bodyPattern + ".*");

        if (mBodyPattern != null) {
            return mBodyPattern.matcher(new String(body)).matches();
        }

        return false;
    }
}
