package com.telvator.bfglib.bfgnetworking;

/**
 * One entry of a mock file: the response served to a matching request.
 */
public class MockVolleyJson {
    public MockVolleyJsonResponse response;
}
