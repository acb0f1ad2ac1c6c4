// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook;

public enum LoggingBehavior {
    DEVELOPER_ERRORS, APP_EVENTS, CACHE, GRAPH_API_DEBUG_INFO, GRAPH_API_DEBUG_WARNING
}
