package co.midalor.sdk.ui.widget.facebook;

/**
 * Signs in with Facebook when its "loginWithFacebook" control is tapped.
 */
public class FacebookLoginWidgetBuilder extends LoginWidgetBuilder {

	public FacebookLoginWidgetBuilder() {
		super("loginWithFacebook", "Facebook", "sign-in-with-facebook-widget");
	}
}
