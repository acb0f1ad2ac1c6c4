package co.midalor.sdk.ui.widget.google;

import co.midalor.sdk.ui.widget.facebook.LoginWidgetBuilder;

/**
 * Signs in with Google when its "loginWithGoogle" control is tapped.
 */
public class GoogleLoginWidgetBuilder extends LoginWidgetBuilder {

	public GoogleLoginWidgetBuilder() {
		super("loginWithGoogle", "Google", "sign-in-with-google-widget");
	}
}
