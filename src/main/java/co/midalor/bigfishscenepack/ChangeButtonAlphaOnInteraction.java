package co.midalor.bigfishscenepack;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a control while it is pressed. The touch is not consumed, so the control still gets its
 * tap.
 */
public class ChangeButtonAlphaOnInteraction implements View.OnTouchListener {

    private static final float PRESSED_ALPHA = 0.5f;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                view.setAlpha(PRESSED_ALPHA);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                view.setAlpha(1f);
                break;
        }
        return false;
    }
}
