/*
 * Shared view helpers: Montserrat typefaces cached in static fields, HTML-to-Spannable conversion
 * that keeps anchor links while adding auto-detected ones, and lookup of the notification small
 * icon. Each typeface getter loads its font from the app assets on the first call only and returns
 * the same object afterwards, so the Context matters only on that first call.
 */
package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

public class bfgViewUtil {

    private static final String BFG_SEMI_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Semi-Bold.ttf";
    private static final String BFG_MEDIUM_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Medium.ttf";
    private static final String BFG_BOLD_FONT_FILE_PATH = "resources/default/Fonts/Montserrat-Bold.ttf";
    private static final String NOTIFICATION_SMALL_ICON = "ic_notification_small";
    private static final String NOTIFICATION_CUSTOM_IMAGE_TYPE = "drawable";

    private static Typeface sMontserratSemiBoldTypeface = null;
    private static Typeface sMontserratMediumTypeface = null;
    private static Typeface sMontserratBoldTypeface = null;

    public static Typeface getMontserratSemiBoldTypeface(Context context) {
        if (sMontserratSemiBoldTypeface == null) {
            sMontserratSemiBoldTypeface = Typeface.createFromAsset(context.getAssets(), BFG_SEMI_BOLD_FONT_FILE_PATH);
        }
        return sMontserratSemiBoldTypeface;
    }

    public static Typeface getMontserratMediumTypeface(Context context) {
        if (sMontserratMediumTypeface == null) {
            sMontserratMediumTypeface = Typeface.createFromAsset(context.getAssets(), BFG_MEDIUM_FONT_FILE_PATH);
        }
        return sMontserratMediumTypeface;
    }

    public static Typeface getMontserratBoldTypeface(Context context) {
        if (sMontserratBoldTypeface == null) {
            sMontserratBoldTypeface = Typeface.createFromAsset(context.getAssets(), BFG_BOLD_FONT_FILE_PATH);
        }
        return sMontserratBoldTypeface;
    }

    // Unlike Html.fromHtml(), ensure that links resolve correctly.
    public static Spannable linkifyHtml(String html, int linkify_mask) {
        Spanned text = Html.fromHtml(html);
        // Linkify.addLinks with a nonzero mask removes existing URLSpans from the text. The anchor
        // spans parsed from the HTML are therefore collected first and put back on the buffer
        // afterwards at their original start and end.
        URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);

        SpannableString buffer = new SpannableString(text);
        Linkify.addLinks(buffer, linkify_mask);

        for (URLSpan span : currentSpans) {
            int end = text.getSpanEnd(span);
            int start = text.getSpanStart(span);
            buffer.setSpan(span, start, end, 0);
        }

        return buffer;
    }

    public static int getNotificationSmallIconId(Context context) {
        // getIdentifier returns 0 when the app has no drawable named ic_notification_small, and in
        // that case the icon from the app's ApplicationInfo is used instead.
        int smallIconId = context.getResources().getIdentifier(NOTIFICATION_SMALL_ICON,
                NOTIFICATION_CUSTOM_IMAGE_TYPE, context.getPackageName());
        if (smallIconId == 0) {
            smallIconId = context.getApplicationInfo().icon;
        }

        return smallIconId;
    }
}
