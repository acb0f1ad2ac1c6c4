/*
 * Builds a CSSStyle for a view and caches it where the view allows. The style comes from the
 * view's tag, which is either a space-separated string of selector names or a CSSViewStyle. That
 * tag is resolved against the engine's loaded rules. A 100% width is added when the default state
 * has no width. The result is stored on CSSLayout.LayoutParams or on a CSSLayout itself so later
 * calls reuse it; for any other view it is rebuilt on each call.
 */
package com.valrabex.cssengine;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.valrabex.cssengine.attribute.CSSWidth;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.States;
import com.valrabex.cssengine.view.CSSLayout;

import java.util.HashSet;
import java.util.Set;

public final class CSSUtil {
    public static final String SPACE_STR = " ";

    public static final void setViewBackground(View view, Drawable drawable) {
        if (view == null) {
            return;
        }
        view.setBackground(drawable);
    }

    public static final CSSStyle getStyleForView(CSSEngine engine, View view) {
        if (view == null || engine == null) {
            // Without a view or an engine, an empty CSSStyle is returned and nothing is cached.
            return new CSSStyle();
        }
        // Layout params are checked first, so a CSSLayout whose params are CSSLayout.LayoutParams
        // caches its style there rather than on itself.
        if (view.getLayoutParams() instanceof CSSLayout.LayoutParams) {
            CSSLayout.LayoutParams lp = (CSSLayout.LayoutParams) view.getLayoutParams();
            CSSStyle style = lp.getStyle();
            if (style == null) {
                style = createCssStyleForView(engine, view);
                lp.setStyle(style);
            }
            return style;
        }
        if (view instanceof CSSLayout) {
            CSSLayout cssView = (CSSLayout) view;
            CSSStyle style2 = cssView.getCssStyle();
            if (style2 == null) {
                style2 = createCssStyleForView(engine, view);
                cssView.setCssStyle(style2);
            }
            return style2;
        }
        return createCssStyleForView(engine, view);
    }

    public static final CSSStyle createCssStyleForView(CSSEngine engine, View view) {
        CSSStyle style = new CSSStyle();
        CSSViewStyle viewStyle = getViewStyle(engine, view);
        if (viewStyle != null) {
            // update merges the engine's current rules into the view's qualifiers before they are
            // written into the style.
            viewStyle.update();
            viewStyle.fillStyle(style);
        }
        setupDefaultAttributes(style);
        return style;
    }

    private static void setupDefaultAttributes(CSSStyle style) {
        // Creates the default-state set when no rule filled it, so every style built here has at
        // least a width attribute.
        Set<ICSSAttribute> attributes = style.stateAttributes.get(States.Default.stateName);
        if (attributes == null) {
            attributes = new HashSet<>(1);
            style.stateAttributes.put(States.Default.stateName, attributes);
        }
        // Views without an explicit width fill their parent by default
        if (!containsWidthAttribute(attributes)) {
            CSSWidth width = new CSSWidth();
            String fullWidth = "100%";
            width.setupValue(fullWidth);
            attributes.add(width);
        }
    }

    private static boolean containsWidthAttribute(Set<ICSSAttribute> attributes) {
        if (attributes == null) {
            return false;
        }
        for (ICSSAttribute currAttr : attributes) {
            if (currAttr instanceof CSSWidth) {
                return true;
            }
        }
        return false;
    }

    private static final CSSViewStyle getViewStyle(CSSEngine engine, View view) {
        if (view == null) {
            return null;
        }
        // The engine's own tag key is read first. It holds the CSSViewStyle built from an earlier
        // string tag, so each view's string is parsed once.
        Object tag = view.getTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY);
        if (tag == null) {
            tag = view.getTag();
        }
        if (tag == null) {
            return null;
        }
        CSSViewStyle manualStyle = null;
        if (tag instanceof CSSViewStyle) {
            manualStyle = (CSSViewStyle) tag;
        } else if (tag instanceof String) {
            String qualifiers = (String) tag;
            // Example: the tag "a  b" splits into "a", "" and "b". CSSViewStyle.addQualifier skips
            // the empty name.
            String[] qualifiersNames = qualifiers.split(SPACE_STR);
            manualStyle = new CSSViewStyle(engine);
            for (String qualifierName : qualifiersNames) {
                manualStyle.addQualifier(qualifierName);
            }
            // The parsed style goes under the engine key and the plain tag string is left
            // unchanged. A CSSViewStyle found in the plain tag is used as it is and not stored
            // under the key. A tag of any other type gives null.
            view.setTag(CSSEngine.CSS_ENGINE_VIEW_TAG_KEY, manualStyle);
        }
        return manualStyle;
    }
}
