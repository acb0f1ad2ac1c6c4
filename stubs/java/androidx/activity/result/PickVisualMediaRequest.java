// Stand-in for androidx.activity (activity-result API): what kind of media the picker offers.
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts;

public final class PickVisualMediaRequest {
    private ActivityResultContracts.PickVisualMedia.VisualMediaType mMediaType =
            ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE;

    public ActivityResultContracts.PickVisualMedia.VisualMediaType getMediaType() {
        return mMediaType;
    }

    public static final class Builder {
        private final PickVisualMediaRequest mRequest = new PickVisualMediaRequest();

        public Builder setMediaType(ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType) {
            mRequest.mMediaType = mediaType;
            return this;
        }

        public PickVisualMediaRequest build() {
            // Each build returns the same request, so later setMediaType calls change it; androidx
            // builds a new one.
            return mRequest;
        }
    }
}
