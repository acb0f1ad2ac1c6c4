/*
 * Shows a user's picture URL in the ImageView that the widget captures when its view finishes
 * building. setUser does nothing until onFinishedBuild has stored an ImageView, and calls made
 * before that are lost.
 */
package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.view.View;
import android.widget.ImageView;

import co.midalor.sdk.core.RaveUser;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Renders the profile picture of a specified user.
 */
public class UserProfilePictureWidget extends AbsPWidgetBuilder {

    private static final String TAG = UserProfilePictureWidget.class.getSimpleName();
    public static final String PEGASUS_XML_TAG = "user-profile-picture-widget";
    private ImageView profilePictureView;

    /**
     * Sets the user whose profile picture should be displayed.
     * @param user the user to use
     */
    public void setUser(RaveUser user) {
        if(profilePictureView != null) {
            // A null or empty URL clears the image, so a picture from an earlier user does not
            // stay on screen.
            if(user.getPictureURL() == null || user.getPictureURL().isEmpty()) {
                profilePictureView.setImageBitmap(null);
            } else {
                ImageLoader.getInstance().displayImage(user.getPictureURL(), profilePictureView);
            }
        }
    }

    @Override
    protected void onFinishedBuild(View view) {
        super.onFinishedBuild(view);
        // If the built view is not an ImageView, the field stays null and every later setUser call
        // does nothing.
        if(view instanceof ImageView) {
            profilePictureView = (ImageView)view;
        } else {
            RaveLog.e(TAG, "Expected an ImageView as child of user-profile-picture-widget");
        }
    }

}
