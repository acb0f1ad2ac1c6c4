package co.midalor.sdk.ui.xmlscene.builder.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reusable widget which allows the user to select a new profile picture and push the new picture
 * to Rave.
 */
public class EditProfilePictureWidget  extends AbsPWidgetBuilder {

    private static final String TAG = EditProfilePictureWidget.class.getSimpleName();
    public static final String PEGASUS_XML_TAG = "edit-profile-picture-widget";
    /**
     * Request code for the picker; onActivityResult ignores any result whose request code differs,
     * so both sides must use this value.
     */
    public static final int GET_PROFILE_PICTURE = 33645;
    private ProfilePictureListener listener;
    private RaveSceneContext sceneContext;

    /**
     * Interface definition for a listener to be notified of when a new
     * profile picture is selected.
     */
    public interface ProfilePictureListener {
        /**
         * Called when profile picture is selected, with the path of the saved picture.
         */
        void profilePictureSelected(String picturePath);
        void onError(RaveException raveException);
    }

    public EditProfilePictureWidget() {
        // Opens the picker only when a scene context is set and the network is up. With a context
        // but no network, the listener gets a RaveNoNetworkException. With no context, the tap
        // does nothing.
        addOnTapListener("changePicture", (tappedView) -> {
            if (sceneContext != null && MidaLor.isNetworkAvailable()) {
                Intent sceneIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore
                        .Images.Media.EXTERNAL_CONTENT_URI);
                sceneContext.startActivityForResult(sceneIntent, EditProfilePictureWidget.GET_PROFILE_PICTURE);
            }else{
                if(sceneContext != null)
                listener.onError(new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
            }
        });
    }

    /**
     * Handles the result of the picture picker activity.
     * @param requestCode the request code used when starting the activity
     * @param resultCode the result code from the called activity
     * @param data the intent data returned from the activity
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled picks, other request codes and results without data are dropped without
        // calling the listener.
        if (requestCode == GET_PROFILE_PICTURE && resultCode == Activity.RESULT_OK && data != null) {
            // Decodes the picked content URI through the image loader. Failure and cancellation
            // are ignored, so the listener hears only about a successfully saved file.
            ImageLoader.getInstance().loadImage(data.getDataString(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    //Do nothing
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    //Do nothing
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage == null) {
                        RaveLog.w(TAG, "Bitmap is null");
                        return;
                    }

                    try {
                        // Whatever format was picked, the bitmap is re-encoded as JPEG at quality
                        // 100 into a new temp file. The listener therefore always receives a local
                        // file path.
                        File newFile = File.createTempFile("IMG_", ".jpg");
                        String destinationPath = Uri.fromFile(newFile).getPath();
                        FileOutputStream out = new FileOutputStream(destinationPath);
                        BufferedOutputStream buf = new BufferedOutputStream(out);
                        loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, buf);
                        // Closing the buffered stream flushes it and closes the file stream. The
                        // path is handed out only after this, so it names a complete file. On
                        // IOException the error is only logged and the listener is not told.
                        buf.close();
                        listener.profilePictureSelected(destinationPath);
                    }catch (IOException e) {
                        RaveLog.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    //Do nothing
                }

            });
        }
    }

    /**
     * Sets the listener for when a profile picture is selected.
     * @param listener the object interested
     */
    public void setListener(ProfilePictureListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the scene context. This is important for startActivityForResult.
     * @param sceneContext the context from the containing scene
     */
    public void setSceneContext(RaveSceneContext sceneContext) {
        this.sceneContext = sceneContext;
    }

    /**
     * Uploads a new profile picture to Rave.
     * @param path the path to the new profile picture
     */
    public void uploadPhoto(String path, RaveCompletionListener completionListener) {
        RaveLog.i(TAG, "Uploading photo at path " + path);
        // A null or empty path pushes nothing, and completionListener is never called.
        if(path != null && !path.isEmpty()) {
            MidaLor.usersManager.pushProfilePicture(path, completionListener);
        }
    }

}
