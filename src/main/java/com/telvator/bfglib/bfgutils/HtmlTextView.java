/*
 * Rebuilds a text view's text so each link span first offers its tap to the callback. Styled text
 * keeps its spans, and plain text is parsed as HTML first. The view then gets LinkMovementMethod
 * so taps reach the spans.
 */
package com.telvator.bfglib.bfgutils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the links of a text view's HTML text tappable, letting a callback take each tap first.
 */
public class HtmlTextView {
    public interface Callback {
        /**
         * @return true when the tap was handled; otherwise the link opens as usual.
         */
        boolean onClick(View view, String url);
    }

    public static void prepareTextView(TextView textView, Callback callback) {
        prepareTextView(textView, callback, textView.getText());
    }

    public static void prepareTextView(TextView textView, final Callback callback, CharSequence text) {
        // Parsing as legacy HTML turns <a href> tags into the URLSpans replaced below.
        Spanned spanned = text instanceof Spanned ? (Spanned) text : Html.fromHtml(String.valueOf(text), Html.FROM_HTML_MODE_LEGACY);
        SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            // The new span is set at the old start, end and flags, so a link covering characters 6
            // to 10 still covers them.
            builder.removeSpan(span);
            builder.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void onClick(View widget) {
                    // With no callback, or when the callback returns false, the default URLSpan
                    // behaviour opens the link.
                    if (callback == null || !callback.onClick(widget, getURL())) {
                        super.onClick(widget);
                    }
                }
            }, start, end, flags);
        }
        textView.setText(builder);
        // Without this movement method, taps are not delivered to the link spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
