/*
 * Shows a modal progress dialog with a status message and an optional cancel button, drawn inside
 * the shared modal-window layout. createDefaultRootView builds the frame, inflates the content
 * view and then calls onSceneViewCreated, which marks the dialog active and applies the stored
 * message and cancel-button visibility. Cancel and dismiss taps, and back presses while cancel is
 * visible, call the CancelHandler set through setCallback before closing. Cancel-button visibility
 * lives in a static field, so all instances share it and it persists between dialogs; every cancel
 * path resets it to GONE.
 */
package co.midalor.bigfishscenepack.ui.scene.impl.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.BigFishDialogScene;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

public class BigFishProgressDialog extends BigFishDialogScene {

    // Private Static Members
    private static final String TAG = BigFishProgressDialog.class.getSimpleName();

    // CSS File name
    private static final String CSS_RESOURCE_FILE_NAME = "ProgressWidget.css";
    private static final String XML_RESOURCE_FILE_NAME = "ProgressWidget.xml";

    private static final String SCENE_NAME = "Progress";

    /**
     * Empty; calling it performs no setup.
     */
    public static void initializeProgressDialog(Context context) {

    }

    /**
     * The message may be set before the view exists; it is kept here, and mIsActive tells
     * setMessage whether the label can be updated at once.
     */
    private CharSequence mMessage;
    private RaveProgressDisplay.CancelHandler mCallback;
    private boolean mIsActive;

    /**
     * Each instance registers its own wrappers and sets their mListener in the constructor.
     * Taps therefore reach this instance's callback.
     */
    private OnClickListenerWrapper sOnCancelTapListener         = new OnClickListenerWrapper();
    private OnClickListenerWrapper sOnDismissTapListener        = new OnClickListenerWrapper();
    /**
     * Static and shared by every instance; it only ever holds GONE or VISIBLE.
     */
    private static int                    sCancelButtonVisibility      = View.GONE;

    public BigFishProgressDialog(Activity activity) {
        super(activity);
        // Wrappers are registered first and their targets assigned afterwards; a tap before
        // assignment is ignored because the wrapper checks for null.
        addOnTapListener("cancel", sOnCancelTapListener);
        addOnTapListener("dismiss", sOnDismissTapListener);
        sOnCancelTapListener.mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mCallback)
                    mCallback.onCancel();
                sCancelButtonVisibility = View.GONE;
                // The cancel tap closes with finish(true), while the dismiss tap below only calls
                // dismiss().
                finish(true);
            }
        };

        sOnDismissTapListener.mListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mCallback)
                    mCallback.onCancel();
                sCancelButtonVisibility = View.GONE;
                dismiss();
            }
        };
    }

    @Override
    public ViewGroup createDefaultRootView() {
        // Default behavior is to create a default view (Modal Window View) and draw on it
        ViewGroup rootView = super.createDefaultRootView();

        // Because the declared type is ViewGroup, this branch is taken only when the parent
        // returns null.
        if ((rootView instanceof ViewGroup) == false) {
            return rootView;
        }

        ViewGroup sceneView = rootView;

        // Draw on the default view
        loadSceneXML("ModalWindowWidget.xml", sceneView);

        // Apply default CSS
        applyCSS("ModalWindowWidget.css", sceneView);

        // Get rid of any background on RestView, except the content view
        if (sceneView.getChildCount() == 1) {
            // Only a root with exactly one child has that child's background made transparent.
            View grandChild = sceneView.getChildAt(0);
            if (null != grandChild)
                grandChild.setBackgroundColor(Color.TRANSPARENT);
        }

        // Find the content view
        View contentView = this.findViewByXMLId("content-view");

        // If content-view is missing or not a ViewGroup, the frame is returned without content
        // setup, id caching or onSceneViewCreated.
        if ((contentView instanceof ViewGroup) == false) {
            return sceneView;
        }

        // Content is inflated before hashTaggedIds so its ids are cached, and onSceneViewCreated
        // runs after so its lookups can find them.
        ViewGroup contentGrp = (ViewGroup) contentView;
        // Inflate contentGrp with desired XML resources and apply DEFAULT CSS resources
        this.onSetupContentView(contentGrp);

        // Note that the ids have been loaded and cache it
        this.hashTaggedIds(sceneView);

        // Call callback
        this.onSceneViewCreated(contentGrp);

        return sceneView;
    }

    public void setMessage(CharSequence cs) {
        mMessage = cs;
        // Before the view is created the message is only stored; onSceneViewCreated applies it.
        if (mIsActive) {
            updateMessage();
        }
    }

    public void setCallback(RaveProgressDisplay.CancelHandler callback) {
        mCallback = callback;
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // // IScene
    // //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getXmlResourceFileName() {
        return XML_RESOURCE_FILE_NAME;
    }

    @Override
    protected String getCSSResourceFileName() {
        return CSS_RESOURCE_FILE_NAME;
    }

    @Override
    public void onSceneViewCreated(ViewGroup sceneView) {
        mIsActive = true;
        updateMessage();
        // Reapplies the shared static value, so a visibility set earlier through any instance
        // shows on creation.
        setCancelButtonVisibility(sCancelButtonVisibility);
    }

    private void updateMessage() {
        View view = this.findViewByXMLId("status-label");
        // A missing or non-text status-label is logged and the message stays unshown.
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setText(mMessage);
        } else {
            RaveLog.e(TAG, "Error finding status label");
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    // // BACK BUTTON SUPPORT:
    // //
    // //////////////////////////////////////////////////////////////////////////////////////////////

    // Do nothing if normal dialog/window is displayed.
    // We do not want Activity to get finished when cancel has not been clicked
    @Override
    public void onBackPressed() {
        // With the cancel button hidden, back does nothing, so back alone cannot close the dialog.
        if (sCancelButtonVisibility == View.VISIBLE) {
            if (null != mCallback)
                mCallback.onCancel();
            sCancelButtonVisibility = View.GONE;
            dismiss();
        }
    }

    public void setCancelButtonVisibility(int visibility) {
        // Other values such as INVISIBLE are ignored and leave the stored value unchanged; the
        // view changes only if cancel-button exists.
        if (visibility == View.GONE || visibility == View.VISIBLE) {
            sCancelButtonVisibility = visibility;
            View view = this.findViewByXMLId("cancel-button");
            if (null != view)
                view.setVisibility(visibility);
        }
    }

    /**
     * Forwards to mListener when set, so the object registered for a tap key stays fixed while its
     * target is assigned later.
     */
    private static final class OnClickListenerWrapper implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            if (mListener != null) {
                mListener.onClick(v);
            }
        }

        private View.OnClickListener mListener;
    }

    /**
     * Declares the progress-widget XML tag name and adds no behaviour of its own.
     */
    public static class Builder extends AbsPWidgetBuilder {

        // Embedded tag Name
        public static final String PEGASUS_XML_TAG_NAME = "progress-widget";

    }
}
