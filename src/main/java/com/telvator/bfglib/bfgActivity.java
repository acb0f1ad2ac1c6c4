package com.telvator.bfglib;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the SDK's own activities: tells bfgManager of each step of its lifecycle. With Rave
 * disabled its starts and stops are not counted, so the social SDK does not see it come and go.
 */
public class bfgActivity extends FragmentActivity {
    private boolean mEnableRave = true;

    public void setEnableRave(boolean enableRave) {
        mEnableRave = enableRave;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgManager.activityCreated(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mEnableRave) {
            bfgManager.start(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bfgManager.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bfgManager.pause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mEnableRave) {
            bfgManager.stop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            bfgManager.activityFinished(this);
        }
    }
}
