package com.telvator.bfglib.zendesk;

/**
 * A screen that can cover itself with a loading indicator while work for it is under way.
 */
public interface LoadingIndicatorOwner {
    void showLoadingIndicator();

    void dismissLoadingIndicator();
}
