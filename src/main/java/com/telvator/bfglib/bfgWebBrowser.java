/*
 * Shows the page named by the "startURL" extra in a WebView under a back button, with a logo image
 * and pulsing "loading" text laid over it until the page finishes. onCreate builds every view in
 * code, starts the load and posts this object as a Runnable that polls the WebView's progress
 * every 500 ms. Once progress reaches 100 it waits one more animation period, then fades out the
 * image and the text. onAnimationEnd chains fades to make the text pulse until mFinalTextAnim is
 * set. Links tapped in the page go through the nested client to handleWebClientUrl, so they load
 * in this same WebView.
 */
package com.telvator.bfglib;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

public class bfgWebBrowser extends bfgActivity
  implements View.OnClickListener, Runnable, Animation.AnimationListener
{
    public static final String TAG = "bfgWebBrowser";
    public static final String START_URL_EXTRA_KEY = "startURL";

    private static final int TEXT_DPI_SIZE = 26;
    private static final int kAnimTime = 1000;
    /**
     * Indexed by bfgUtils.getScreenResolutionType(), so that result must be 0 to 3 or onCreate
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int kBackButtonLeftPadding[] = new int[]{12,26,26,22};

    /**
     * View ids used by the RelativeLayout BELOW rules; the web view, loading image and loading
     * text are all placed below BACK_BTN.
     */
    private static final int BACK_BTN = 5000;
    private static final int WEB_VIEW = 5001;

    private RelativeLayout mRootLayout;
    private Button mBackBtn;
    private WebView mWebView;
    private bfgWebViewClient mWebViewClient;

    private ImageView mLoadingImage;

    private TextView mLoadingText;
    /**
     * True while the current text animation runs from alpha 1 to 0; onAnimationEnd flips it to
     * choose the next direction.
     */
    private boolean mTextFadeOut;
    /**
     * Set by run once loading is done, so the next text animation end hides the text instead of
     * starting another pulse.
     */
    private boolean mFinalTextAnim;

    private Handler mBrowserHandler;
    private String mStartPage;
    private AlphaAnimation mAnimImage;
    private AlphaAnimation mAnimText;

    /**
     * Stays false until a poll sees progress 100; it switches run from polling to starting the
     * fade-outs.
     */
    private boolean mDismissLoading;
    private String mUrl;


  // Override Methods
  @Override
  public void onCreate(final Bundle theBundle)
  {
    super.onCreate(theBundle);

    final Bundle b = getIntent().getExtras();
    if (b != null) {
      // Passing mStartPage as the default keeps its current value when the extra is missing.
      mStartPage = b.getString(START_URL_EXTRA_KEY, mStartPage);
    }

    if (mStartPage != null) {
      mUrl = mStartPage;
    }

    final int screenResolutionType = bfgUtils.getScreenResolutionType();

    mWebViewClient = new bfgWebViewClient();
    mWebViewClient.setHostActivity(bfgWebBrowser.this);

    mWebView = new WebView(bfgWebBrowser.this);
    //noinspection ResourceType
    mWebView.setId(WEB_VIEW);
    mWebView.setWebViewClient(mWebViewClient);

    WebSettings theWebSettings = mWebView.getSettings();
    theWebSettings.setBuiltInZoomControls(true);
    theWebSettings.setJavaScriptEnabled(true);
    theWebSettings.setLoadWithOverviewMode(true);
    theWebSettings.setUseWideViewPort(true);


    RelativeLayout.LayoutParams layoutParams;
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    mRootLayout = new RelativeLayout(bfgWebBrowser.this);
    mRootLayout.setLayoutParams(params);

    // The focused and normal states share the same drawable; only the pressed state differs.
    Drawable btnDownImage = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back_down"));
    Drawable btnFocusImage = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));
    Drawable btnNormalImage = getResources().getDrawable(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "web_button_back"));

    StateListDrawable stateDrawable = new StateListDrawable();

    // A StateListDrawable uses the first state that matches in add order, so pressed wins over
    // focused, and state_enabled serves as the normal look.
    stateDrawable.addState(new int[] { android.R.attr.state_pressed }, btnDownImage);
    stateDrawable.addState(new int[] { android.R.attr.state_focused }, btnFocusImage);
    stateDrawable.addState(new int[] { android.R.attr.state_enabled }, btnNormalImage);

    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    mBackBtn = new Button(bfgWebBrowser.this);
    //noinspection ResourceType
    mBackBtn.setId(BACK_BTN);
    mBackBtn.setText(bfgUtils.getStringFromRes("back"));
    mBackBtn.setTextColor(Color.WHITE);

    mBackBtn.setBackground(stateDrawable);

    mBackBtn.setPadding(mBackBtn.getPaddingLeft() + kBackButtonLeftPadding[screenResolutionType],
            mBackBtn.getPaddingTop(),
            mBackBtn.getPaddingRight(),
            mBackBtn.getPaddingBottom());

    mBackBtn.setOnClickListener(this);
    mBackBtn.setLayoutParams(layoutParams);

    mRootLayout.addView(mBackBtn);


    // The web view spans the full width and stretches from the bottom of the back button to the
    // bottom of the root layout.
    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.BELOW, BACK_BTN);
    layoutParams.addRule ( RelativeLayout.ALIGN_PARENT_BOTTOM );

    mWebView.setLayoutParams(layoutParams);

    mRootLayout.addView(mWebView);

    setContentView(mRootLayout);

    mWebView.loadUrl(mUrl);

    mBrowserHandler = new Handler();
    // First progress check after 500 ms; run reposts itself until loading is done.
    mBrowserHandler.postDelayed(bfgWebBrowser.this,500);

    // The loading image is added after the web view, so it draws on top of it and covers the area
    // below the back button.
    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    layoutParams.addRule(RelativeLayout.BELOW, BACK_BTN);

    mLoadingImage = new ImageView(bfgWebBrowser.this);
    mLoadingImage.setImageResource(bfgUtils.getResourceId(bfgManager.getBaseContext(), "drawable", "bfg_logo"));
    mLoadingImage.setBackgroundColor(bfgUtils.getColorFromRes("bfgblue"));

    mLoadingImage.setScaleType(ImageView.ScaleType.FIT_XY);
    mLoadingImage.setLayoutParams(layoutParams);
    mRootLayout.addView(mLoadingImage);

    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.BELOW, BACK_BTN);
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

    mLoadingText = new TextView(bfgWebBrowser.this);
    mLoadingText.setText(bfgUtils.getStringFromRes("loading"));
    mLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_DPI_SIZE);
    mLoadingText.setTextColor(Color.WHITE);

    mLoadingText.setPadding(0, 0, 0, 0);
    mLoadingText.setLayoutParams(layoutParams);
    mRootLayout.addView(mLoadingText);

    // First pulse fades the text from 1 to 0 over kAnimTime; mTextFadeOut is set to true below to
    // match this direction.
    mAnimText = new AlphaAnimation(1.0f, 0.0f);
    mAnimText.setDuration(kAnimTime);
    mAnimText.setRepeatCount(0);
    mAnimText.setAnimationListener(this);
    mLoadingText.startAnimation(mAnimText);

    mTextFadeOut = true;
    mDismissLoading = false;

    bfgLog.d(TAG, "BFG SDK - bfgWebBrowser displayed: " + mUrl);

    // Paired with resumeApp in onDestroy, so the app stays paused for exactly as long as this
    // activity exists.
    bfgManager.pauseApp();  // Since opened in a new activity, the Activity Lifecycle won't apply

    this.setEnableRave(false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Drops pending polls so run is not called after the WebView has been destroyed.
    mBrowserHandler.removeCallbacks(this);
    mWebView.destroy();

    bfgLog.d(TAG, "BFG SDK - bfgWebBrowser dismissed");
    bfgManager.resumeApp();  // Since opened in a new activity, the Activity Lifecycle won't apply
  }

  @Override
  public void run()
  {
    if (mWebView == null) {
      return;
    }

    // Example: a poll at 1500 ms sees progress 100, sets mDismissLoading and reposts for 2500 ms;
    // that run lands here and starts both fade-outs.
    if (mDismissLoading) {
      if (mLoadingImage != null) {
        mAnimImage = new AlphaAnimation(1.0f, 0.0f);
        mAnimImage.setDuration(kAnimTime);
        mAnimImage.setRepeatCount(0);
        mAnimImage.setAnimationListener(this);

        if (mLoadingImage != null) {
          mLoadingImage.startAnimation(mAnimImage);
        }
      }

      if (mLoadingText != null) {
        if (mAnimText != null) {
          // Detaching the listener before cancelling keeps the cancelled pulse's end from reaching
          // onAnimationEnd and scheduling another pulse.
          mAnimText.setAnimationListener(null);
          mAnimText.cancel();
        }

        // Must be set before the final fade starts so that its end hides the text rather than
        // flipping direction.
        mFinalTextAnim = true;

        mAnimText = new AlphaAnimation(1.0f, 0.0f);
        mAnimText.setDuration(kAnimTime);
        mAnimText.setRepeatCount(0);
        mAnimText.setAnimationListener(this);
        mLoadingText.startAnimation(mAnimText);
      }
    }
    else {
      if (mWebView.getProgress() == 100) {
        mDismissLoading = true;
        // Gives the loaded page one more kAnimTime before the loading views start fading.
        mBrowserHandler.postDelayed(this, kAnimTime);
      }
      else {
        // Still loading: check again in 500 ms.
        mBrowserHandler.postDelayed(this, 500);
      }
    }
  }

  @Override
  public void onBackPressed() {
    // Both the device back key here and the on-screen button in onClick unregister the browser
    // from the manager.
    super.onBackPressed();
    ((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
  }

  @Override
  public void onClick(View clickedView)
  {
    // The back button additionally finishes the activity itself and reports it through
    // activityFinished.
    if (clickedView == mBackBtn) {
      bfgAppUtils.finishActivity(this);
      ((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
      bfgManager.activityFinished(this);
    }
  }

  @Override
  public void onAnimationStart(Animation animation) {

  }

  @Override
  public void onAnimationEnd(Animation animation)
  {
    // Matching is by identity against the current fields, so an animation that has already been
    // replaced matches neither branch and is ignored.
    if (animation == mAnimImage) {
      mAnimImage.reset();

      if (mLoadingImage != null) {
        mLoadingImage.setAnimation(null);
        mLoadingImage.setVisibility(View.INVISIBLE);
      }

      mAnimImage = null;
    }
    else if (animation == mAnimText) {
      if (mFinalTextAnim) {
        mAnimText.reset();
        mLoadingText.setAnimation(null);
        mLoadingText.setVisibility(View.INVISIBLE);
        mAnimText = null;
      }
      else {
        mAnimText.reset();
        mLoadingText.setAnimation(null);

        // Trace: the first fade 1 to 0 ends and the flag becomes false, so the next pulse runs 0
        // to 1; when that ends the flag is true again and the text fades out.
        mTextFadeOut = !mTextFadeOut; // Flip the textFade

        final float fAlphaFrom = (!mTextFadeOut ? 0.0f : 1.0f);
        final float fAlphaTo = (!mTextFadeOut ? 1.0f : 0.0f);

        final bfgWebBrowser listener = this;

        // The next pulse is posted to the handler, so it starts on a later pass rather than from
        // inside this end callback.
        mBrowserHandler.post(new Runnable() {

          public void run() {
            mAnimText = new AlphaAnimation(fAlphaFrom, fAlphaTo);
            mAnimText.setDuration(kAnimTime);
            mAnimText.setRepeatCount(0);
            mAnimText.setAnimationListener(listener);
            mLoadingText.startAnimation(mAnimText);
          }
        });
      }
    }
  }

  @Override
  public void onAnimationRepeat(Animation animation) {

  }

  /**
   * Returning true tells the WebView not to handle the URL itself; it is loaded here through
   * loadUrl instead, so every navigation goes through this method.
   */
  public boolean handleWebClientUrl(String url)
  {
    mWebView.loadUrl(url);
    return true;
  }

  /**
   * Static nested client that reaches the activity only through mHostActivity, which onCreate sets
   * before the first page load.
   */
  private static class bfgWebViewClient extends WebViewClient {
    private bfgWebBrowser mHostActivity;

    public void setHostActivity(bfgWebBrowser theHostActivity) {
      mHostActivity = theHostActivity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView theWebView, String theUrl)
    {
      return mHostActivity.handleWebClientUrl(theUrl);
    }
  }

}
