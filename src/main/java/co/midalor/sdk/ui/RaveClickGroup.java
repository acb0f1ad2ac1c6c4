package co.midalor.sdk.ui;

/**
 * Lets several controls share one enabled state, so one operation runs at a time.
 */
public class RaveClickGroup {

    public boolean isEnabled = true;

    public void enable() {
        isEnabled = true;
    }

    public void disable() {
        isEnabled = false;
    }
}
