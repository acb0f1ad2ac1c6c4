// Stand-in for the Zendesk Support SDK: why the desk refused a call (HTTP-like status and reason).
package com.zendesk.service;

public class ErrorResponse {
    private final int mStatus;
    private final String mReason;

    public ErrorResponse(int status, String reason) {
        mStatus = status;
        mReason = reason;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getReason() {
        return mReason;
    }
}
