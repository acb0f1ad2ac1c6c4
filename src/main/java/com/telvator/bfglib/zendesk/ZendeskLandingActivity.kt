/*
 * Shows the Zendesk support landing screen. It has four buttons: close the activity, browse
 * help-center articles, list the user's tickets, and open ZendeskContactUsActivity. When the
 * screen is created, it inflates the layout and may swap the header image for a host-app drawable
 * named zendesk_landing_page. It also authenticates an anonymous Zendesk user, but only if no
 * identity is set yet. On resume, it marks a non-bfg activity as showing before calling
 * super.onResume.
 */
package com.telvator.bfglib.zendesk

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import co.midalor.bigfishscenepack.ChangeButtonAlphaOnInteraction
import com.telvator.bfglib.R
import com.telvator.bfglib.bfgActivity
import com.telvator.bfglib.bfgManagerInternal
import com.telvator.bfglib.bfgutils.bfgAppUtils
import com.telvator.bfglib.bfgutils.bfgLog
import zendesk.core.Zendesk
import zendesk.support.guide.HelpCenterActivity
import zendesk.support.requestlist.RequestListActivity

class ZendeskLandingActivity : bfgActivity() {
    companion object {
        private const val TAG = "ZendeskLandingActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.zendesk_landing_layout)
        // This must run after setContentView, because it looks up iv_header_icon in the inflated
        // layout.
        checkForHeaderIconOverride()

        // An identity that is already set is kept; the anonymous path runs only when Zendesk
        // reports none.
        if (Zendesk.INSTANCE.identity == null) {
            ZendeskManager.authenticateAnonymousUser()
        }
        val contactButton = findViewById<View>(R.id.contactButton)
        val articlesButton = findViewById<View>(R.id.articlesButton)
        val myTicketsButton = findViewById<View>(R.id.myTicketsButton)
        val closeButton = findViewById<View>(R.id.closeButton)
        closeButton.setOnClickListener { bfgAppUtils.finishActivity(this) }
        articlesButton.setOnClickListener {
            // The help center opens with categories collapsed and its own contact-us button
            // hidden, so contacting support goes through contactButton on this screen.
            HelpCenterActivity.builder()
                .withCategoriesCollapsed(true)
                .withContactUsButtonVisible(false)
                .show(this)
        }
        myTicketsButton.setOnClickListener { RequestListActivity.builder().show(this) }
        contactButton.setOnClickListener {
            val intent = Intent(this, ZendeskContactUsActivity::class.java)
            startActivity(intent)
        }
        // Each button gets its own ChangeButtonAlphaOnInteraction instance as its touch listener,
        // separate from its click listener.
        articlesButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
        closeButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
        contactButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
        myTicketsButton.setOnTouchListener(ChangeButtonAlphaOnInteraction())
    }

    private fun checkForHeaderIconOverride() {
        try {
            // The lookup uses the application's package name, so a host app can supply the
            // drawable. getIdentifier returns 0 when no such resource exists.
            val resId = resources.getIdentifier("zendesk_landing_page", "drawable", application.packageName)
            if (resId == 0) {
                bfgLog.debug(TAG, "Header icon override resource not found. Using the default header icon for the landing page.")
                return
            }
            bfgLog.debug(TAG, "Header icon override resource found. Attempting to replace default header icon.")
            val headerIcon = ContextCompat.getDrawable(this, resId)
            // ContextCompat.getDrawable can return null even for a resolved id. In that case the
            // layout's default icon stays in place.
            if(headerIcon != null) {
                val imageView = findViewById<ImageView>(R.id.iv_header_icon)
                imageView.setImageDrawable(headerIcon)
            } else {
                bfgLog.e(TAG, "Unable to resolve override header icon. Using the default header icon for the landing page.")
            }

        } catch (exception: Exception) {
            // Any failure here is only logged, so the screen still opens with the default header
            // icon.
            bfgLog.e(TAG, "Exception occurred while attempting to override Landing Page header icon: ${exception.localizedMessage}")
        }
    }

    //region Lifecycle
    override fun onResume() {
        // The flag is set before super.onResume, so it is already true while the base activity
        // resumes.
        bfgManagerInternal.setIsShowingNonBfgActivity(true)
        super.onResume()
    }
    //endregion
}
