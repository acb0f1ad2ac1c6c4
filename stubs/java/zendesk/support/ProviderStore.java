// Stand-in for the Zendesk Support SDK: the desk's request and upload services.
package zendesk.support;

public class ProviderStore {
    private final UploadProvider mUploadProvider = new UploadProvider();
    private final RequestProvider mRequestProvider = new RequestProvider(mUploadProvider);

    public UploadProvider uploadProvider() {
        return mUploadProvider;
    }

    public RequestProvider requestProvider() {
        return mRequestProvider;
    }
}
