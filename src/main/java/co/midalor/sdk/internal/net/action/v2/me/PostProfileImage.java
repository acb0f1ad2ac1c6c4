package co.midalor.sdk.internal.net.action.v2.me;

import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.net.action.v2.AbsNetworkAction;
import co.midalor.sdk.internal.net.action.v2.pojo.ErrorEntity;

import java.io.Serializable;

/**
 * POST me/profile_image with the JPEG file as body -> {"data":{"user":{..}}}
 */
public class PostProfileImage extends AbsNetworkAction<String> {
    private static final long serialVersionUID = 1L;

    public PostProfileImage(final String profileFile) {
        super("profile_image", ActionMethod.POST, Response.class, ErrorEntity.class, ContentType.IMAGE);
        initEntity(new RequestEntityBuilder<String>() {
            private static final long serialVersionUID = 1L;

            @Override
            public String initRequestEntityBuilder() {
                return null;
            }
        });
        pRequestEntityBuilder.setEntity(profileFile);
    }

    public static class Response implements Serializable {
        private static final long serialVersionUID = 1L;

        public Data data;

        public static class Data implements Serializable {
            private static final long serialVersionUID = 1L;

            public User user;
        }
    }
}
