/*
 * Builds a tappable login widget tied to one connect plugin key. The constructor attaches a P-id
 * attribute holding pId and registers a tap handler under listenerName. On tap the handler looks
 * up the plugin; if none is registered it shows an error dialog, otherwise it logs in or connects
 * with that key and forwards the outcome to the completion listener set on this builder.
 */
package co.midalor.sdk.ui.widget.facebook;

import android.app.AlertDialog;
import android.view.View;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PIdAttribute;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import java.util.ArrayList;

public class LoginWidgetBuilder extends AbsPWidgetBuilder {

	/**
	 * Optional. It is read only when an operation completes, so it may be set or replaced after
	 * construction or even after a tap.
	 */
	private RaveCompletionListener listener;

	public void setCompletionListener(RaveCompletionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 
	 * @param listenerName - name to attach on click listener
	 * @param pluginKeyName - Plugin key
	 * @param pId - P-id
	 */
	public LoginWidgetBuilder(String listenerName, String pluginKeyName, String pId) {
		ArrayList<IXMLSceneAttribute> attributeList = new ArrayList<IXMLSceneAttribute>(2);
		IXMLSceneAttribute pIdAttribute = new PIdAttribute();
		pIdAttribute.setupValue(pId);
		attributeList.add(pIdAttribute);
		addAttributes(attributeList);
		
		addOnTapListener(listenerName, (View view) -> {
			// A null plugin means no plugin is registered under that key; a plugin of another type
			// would fail this cast with ClassCastException.
			RaveConnectPlugin plugin = (RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
			if (plugin == null) {
				new AlertDialog.Builder(view.getContext())
						.setMessage("No plugin found for " + pluginKeyName)
						.setTitle("Error")
						.setPositiveButton("OK", null)
						.create()
						.show();
				return;
			}

			// Reads the outer field at completion time; if no listener is set by then, the result
			// is dropped.
			RaveCompletionListener listener = new RaveCompletionListener() {			
				@Override
				public void onComplete(RaveException exception) {
					if (LoginWidgetBuilder.this.listener != null) {
						LoginWidgetBuilder.this.listener.onComplete(exception);
					}
				}
			};
							
			// A logged-in user goes through connectTo and anyone else through loginWith, both with
			// the same key and wrapper listener.
			if (MidaLor.isLoggedIn()) {
				MidaLor.connectTo(pluginKeyName, listener);
			} else {
				MidaLor.loginWith(pluginKeyName, listener);
			}
		});
	}
}
