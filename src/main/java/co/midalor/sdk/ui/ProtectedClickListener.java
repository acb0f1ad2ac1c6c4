package co.midalor.sdk.ui;

/**
 * Told by its scene each time the scene resumes.
 */
public interface ProtectedClickListener {

    void onResume();
}
