// Stand-in for the Zendesk Support SDK: the token of an uploaded attachment.
package zendesk.support;

public class UploadResponse {
    private final String mToken;

    UploadResponse(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
