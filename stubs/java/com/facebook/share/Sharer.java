// Stand-in for the Facebook SDK (a sign-in service, not available here): the members the SDK's Facebook plugin calls.
package com.facebook.share;

public interface Sharer {
    final class Result {
        public Result() {
        }
    }
}
