/*
 * Shows a modal scene with three friend-connection widgets (Facebook, Google, phone book), built
 * from FindFriendsScene.xml and styled by FindFriendsScene.css. The constructor registers one tap
 * listener per toggle id and creates one controller per source. Once the scene view exists, each
 * widget found by id is initialised with the matching controller. A tap toggles its widget while
 * the network is available and otherwise shows the no-connection dialog. The listeners use the
 * widget fields, which are set only in onSceneViewCreated, so taps rely on that callback having
 * run first.
 */
package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveConnectFriendsController;
import co.midalor.sdk.ui.xmlscene.builder.widget.RaveConnectFriendsWidget;

public class FindFriendsScene extends ModalWindowScene {

    private static final String SCENE_NAME = "FindFriends";
    private static final String TAG = FindFriendsScene.class.getSimpleName();
    
    /**
     * One controller per friend source, created in the constructor and later handed to the widget
     * for that source.
     */
    private RaveConnectFriendsController mFacebookController;
    private RaveConnectFriendsController mGoogleController;
    private RaveConnectFriendsController mPhoneBookController;
    
    /**
     * Assigned from the built layout in onSceneViewCreated; these stay null before then, or if the
     * id is absent from the layout.
     */
    private RaveConnectFriendsWidget mFacebookConnectWidget;
    private RaveConnectFriendsWidget mGoogleConnectWidget;
    private RaveConnectFriendsWidget mPhoneBookWidget;
    
    public FindFriendsScene(Activity activity) {        
        super(activity);
        // Listeners read the widget fields only when tapped, so they can be registered here before
        // the controllers and widgets exist.
        addOnTapListeners();
        mFacebookController = new RaveConnectFriendsController("Facebook");        
        mGoogleController = new RaveConnectFriendsController("Google");
        mPhoneBookController = new RaveConnectFriendsController("Phonebook");
    }

    @Override
    protected String getXmlResourceFileName() {
        return "FindFriendsScene.xml";
    }

    @Override
    protected String getCSSResourceFileName() {
        return "FindFriendsScene.css";
    }
    
    @Override
    public void onSceneViewCreated(ViewGroup root) {
        
        // Each widget is looked up and initialised on its own, so a widget missing from the layout
        // is skipped without stopping the others.
        mFacebookConnectWidget = (RaveConnectFriendsWidget) findWidgetById("facebook-connect-widget", RaveConnectFriendsWidget.class);
        if (mFacebookConnectWidget != null) {
            mFacebookConnectWidget.init(this, mFacebookController, null);            
        }
        
        mGoogleConnectWidget = (RaveConnectFriendsWidget) findWidgetById("google-connect-widget", RaveConnectFriendsWidget.class);
        if (mGoogleConnectWidget != null) {
            mGoogleConnectWidget.init(this, mGoogleController, null);            
        }
        
        mPhoneBookWidget = (RaveConnectFriendsWidget) findWidgetById("phone-book-connect-widget", RaveConnectFriendsWidget.class);
        if (mPhoneBookWidget != null) {
            mPhoneBookWidget.init(this, mPhoneBookController, null);            
        }
    }
    
    private void addOnTapListeners()
    {
        // Each tap id gets its own new listener object, and each listener drives exactly one
        // widget.
        addOnTapListener("toggleFacebook", getFacebookToggleListener());
        addOnTapListener("toggleGoogle", getGoogleToggleListener());
        addOnTapListener("togglePhonebook", getPhoneBookToggleListener());
    }
    
    /**
     * the listener for the Google toggle; shows the no-connection dialog when offline.
     * 
     * @return the listener
     */    
    private View.OnClickListener getGoogleToggleListener()
    {
        return new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {           
                // Connectivity is checked on every tap rather than when the scene opens, so a
                // connection lost later still leads to the dialog.
                if (MidaLor.isNetworkAvailable()) {
                    mGoogleConnectWidget.toggle();
                }
                else {
                   showNoConnectionDialog();
                }
            }
        };
    }    
    
    /**
     * the listener for the Facebook toggle; shows the no-connection dialog when offline.
     * 
     * @return the listener
     */    
    private View.OnClickListener getFacebookToggleListener()
    {
        return new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {           
                // Same rule as the Google toggle: toggle only while online.
                if (MidaLor.isNetworkAvailable()) {                    
                    mFacebookConnectWidget.toggle();
                }
                else {
                    showNoConnectionDialog();
                }
            }
        };
    }  
    
    /**
     * the listener for the phone book toggle; shows the no-connection dialog when offline.
     * 
     * @return the listener
     */    
    private View.OnClickListener getPhoneBookToggleListener()
    {
        return new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {           
                // The phone book toggle is also gated on the network, matching the other two
                // sources.
                if (MidaLor.isNetworkAvailable()) {
                    mPhoneBookWidget.toggle();
                }
                else {
                    showNoConnectionDialog();
                }
            }
        };
    }     
}
