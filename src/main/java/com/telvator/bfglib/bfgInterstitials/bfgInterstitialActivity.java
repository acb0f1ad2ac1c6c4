/*
 * Fills the screen with a single ImageView. The activity is attached to bfgInterstitialManager as
 * the presenting activity from onCreate to onDestroy, and the manager's instance also receives
 * every Manager callback. A scenario starts with its scenario-start transition, or with its first
 * overlay if it has none. Each tap is mapped into image pixels and matched to a button, whose
 * transition runs. Overlay transitions swap the image here; every other type becomes a Manager
 * callback with tracking params and, for URL types, the store-specific URL.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialImageParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialStoreParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Presents a scenario: shows the overlay its start transition leads to, the landscape or portrait
 * image as the screen is, and performs the transition of each button the player taps. What a
 * transition does outside the overlay is left to the Manager.
 */
public class bfgInterstitialActivity extends bfgActivity {
    private static final String TAG = bfgInterstitialActivity.class.getSimpleName();

    /**
     * Every callback passes this activity, so the receiver can finish it or show another overlay
     * on it.
     */
    public interface Manager {
        void failedToDeliverPayload(bfgInterstitialActivity overlay);
        void didRequestPayloadDelivery(bfgInterstitialActivity overlay, String payload);
        void didShowOverlay(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track);
        void didRequestDismissal(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track);
        void didRequestOpenReferralURL(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track);
        void didRequestOpenInternalURL(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track);
        void didRequestOpenDeepLink(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track);
        void didRequestOpenExternalURL(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track);
        void didRequestOpenAppStore(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track);
        void didRequestOpenSurvey(bfgInterstitialActivity overlay, String url, bfgInterstitialTrackingParams track);
        void didRequestPurchase(bfgInterstitialActivity overlay, String productId, bfgInterstitialTrackingParams track);
        void didRequestRepush(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track);
        void didTriggerOverlay(bfgInterstitialActivity overlay, bfgInterstitialTrackingParams track);
        void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition);
    }

    private Manager mManager;
    private ImageView mImageView;
    private bfgInterstitialScenarioParam mScenario;
    private bfgInterstitialImageParam mShownImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager's shared instance is what every mManager callback reaches.
        mManager = bfgInterstitialManager.getInstance();

        mImageView = new ImageView(this);
        mImageView.setBackgroundColor(Color.BLACK);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Returning true consumes the whole gesture, including the down event, so the up event
        // arrives. Only the up event is treated as a tap.
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onImageTapped(event.getX(), event.getY());
                }
                return true;
            }
        });
        setContentView(mImageView);

        // Paired with detachPresentingActivity in onDestroy.
        bfgInterstitialManager.attachPresentingActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bfgInterstitialManager.detachPresentingActivity(this);
    }

    @Override
    public void onBackPressed() {
        // With a scenario loaded, Back becomes a dismissal request with null tracking and the
        // manager decides the finish; before any scenario is loaded, Back simply finishes.
        if (mScenario != null) {
            mManager.didRequestDismissal(this, null);
        } else {
            endPresentation();
        }
    }

    public void presentWithScenario(bfgInterstitialScenarioParam scenario) {
        mScenario = scenario;
        // The first scenario-start transition wins, and performTransition shows its target
        // overlay.
        for (bfgInterstitialTransitionParam transition : scenario.transitions) {
            if (bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START.equals(transition.type)) {
                performTransition(transition);
                return;
            }
        }
        // The fallback expects at least one overlay in the scenario.
        showOverlay(scenario.overlays.get(0).id);
    }

    public void endPresentation() {
        // Keeps finish from being called again on an activity that is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    private void showOverlay(String overlayId) {
        bfgInterstitialScenarioParam.Overlay overlay = mScenario.getOverlay(overlayId);
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // HDL is used in landscape and HDP in portrait; if that one is missing, the other is used.
        // At least one of them must exist, because image.url is read below.
        bfgInterstitialImageParam image = landscape ? overlay.assets.HDL : overlay.assets.HDP;
        if (image == null) {
            image = landscape ? overlay.assets.HDP : overlay.assets.HDL;
        }
        // Remembered so that taps are tested against the buttons of the image actually on screen.
        mShownImage = image;
        mImageView.setImageBitmap(mScenario.getImage(image.url));
    }

    private void onImageTapped(float x, float y) {
        // An overlay without buttons ignores taps.
        if (mShownImage == null || mShownImage.buttons == null) {
            return;
        }
        // The tap is mapped back from the view into the image's own pixels.
        float[] point = {x, y};
        Matrix toImage = new Matrix();
        // The image matrix maps image pixels onto the view, and its inverse maps a tap back. For
        // example, a 1000-pixel-wide image fitted into a 500-wide view is scaled by 0.5, so a tap
        // at view x 100, with no offset, becomes image x 200.
        mImageView.getImageMatrix().invert(toImage);
        toImage.mapPoints(point);
        // The first button that contains the point wins, so overlapping buttons resolve in list
        // order.
        for (bfgInterstitialImageParam.Button button : mShownImage.buttons) {
            if (button.contains(point[0], point[1])) {
                performTransition(mScenario.getTransition(button.transitionId));
                return;
            }
        }
    }

    void performTransition(bfgInterstitialTransitionParam transition) {
        bfgLog.debug(TAG, "Performing " + transition.type + " " + transition.id);
        // Only tracked transitions are announced to the manager beforehand; the other callbacks
        // run either way.
        if (transition.isTracked()) {
            mManager.willPerformTransition(this, transition);
        }
        boolean start = bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START.equals(transition.type);
        // The last argument is false only for the scenario-start transition.
        bfgInterstitialTrackingParams track = new bfgInterstitialTrackingParams(mScenario.id, transition.immutableId, transition.type, !start);
        // Payload delivery does not depend on the transition type. It runs before the type's own
        // action, and only when the scenario carries a payload.
        if (transition.triggersPayload() && mScenario.payload != null) {
            mManager.didRequestPayloadDelivery(this, mScenario.payload);
        }

        // Resolved for every type and null without a triggerURL; the types that take no URL ignore
        // it.
        String url = valueForStore(transition.triggerURL);
        switch (transition.type) {
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START:
                showOverlay(transition.toOverlayId);
                mManager.didShowOverlay(this, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
                showOverlay(transition.toOverlayId);
                mManager.didTriggerOverlay(this, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_HARD_CLOSE:
                mManager.didRequestDismissal(this, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
                mManager.didRequestOpenReferralURL(this, url, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
                mManager.didRequestOpenInternalURL(this, url, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
                mManager.didRequestOpenDeepLink(this, url, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
                mManager.didRequestOpenExternalURL(this, url, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
                mManager.didRequestOpenAppStore(this, url, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
                mManager.didRequestOpenSurvey(this, url, track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
                // Purchases pass the store-specific sku instead of the URL.
                mManager.didRequestPurchase(this, valueForStore(transition.sku), track);
                break;
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_REPUSH:
                mManager.didRequestRepush(this, track);
                break;
            // Unknown types do nothing beyond the tracking and payload steps above.
            default:
                break;
        }
    }

    private static String valueForStore(bfgInterstitialStoreParam param) {
        if (param == null) {
            return null;
        }
        // Picks the amazon field when the install check reports that store, otherwise the google
        // field; either may be null.
        return bfgAppUtils.wasInstalledFromAmazon() ? param.amazon : param.google;
    }
}
