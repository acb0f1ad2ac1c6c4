/*
 * Collects CSS attributes per state name, applies them to a View and holds the geometry that
 * attributes read during layout. Through addAttribute, each state keeps at most one attribute per
 * runtime class. apply runs the Default attributes, then the Active ones, and turns a changed
 * background into a pressed-state StateListDrawable. adjustMeasure and adjustLayout hand this
 * object to every attribute of the requested state; adjustLayout first refills the parent and edge
 * fields.
 */
package com.valrabex.cssengine.style;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.CSSUtil;
import com.valrabex.cssengine.ICSSAttribute;
import com.valrabex.cssengine.attribute.ICSSInheritableAttribute;
import com.valrabex.cssengine.dimension.CSSMeasureParams;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class CSSStyle {

    public static final int STATIC        = 0;
    public static final int RELATIVE      = 1;
    public static final int ABSOLUTE      = 2;

    /**
     * Starts at STATIC, one of the three constants above.
     */
    public int positioning = STATIC;

    /**
     * adjustLayout overwrites all ten position fields before it calls the attributes, which
     * receive this object and can read them.
     */
    public int parentLeft;
    public int parentTop;
    public int parentRight;
    public int parentBottom;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int elementWidth;
    public int elementHeight;

    public final HashMap<String, Set<ICSSAttribute>> stateAttributes = new HashMap<String, Set<ICSSAttribute>>();

    public void addAttributes(String state, Collection<ICSSAttribute> attrs) {
        // A null state or an empty collection leaves the style unchanged.
        if (state == null
                || attrs == null || attrs.size() == 0) return;
        for (ICSSAttribute attr : attrs) {
            addAttribute(state, attr);
        }
    }

    public void addAttribute(String state, ICSSAttribute attr) {
        Set<ICSSAttribute> stateAttrs = stateAttributes.get(state);
        if (stateAttrs != null) {
            for (ICSSAttribute a : stateAttrs) {
                // The match is by exact runtime class, not by subclass. On a match, the incoming
                // attribute's override is called with the stored one and the set is left as it
                // was.
                if (attr.getClass().equals(a.getClass())) {
                    attr.override(a);
                    return;
                }
            }
            // A clone is stored, not the caller's instance.
            stateAttrs.add(attr.clone());
            return;
        } else {
            stateAttrs = new HashSet<ICSSAttribute>();
            stateAttributes.put(state, stateAttrs);
            stateAttrs.add(attr.clone());
        }
    }

    public void apply(View view) {
        if (null == view) return;
        applyAttributes(stateAttributes.get(States.Default.stateName), view);

        // Taken between the two passes, so a background replaced by the Active attributes can be
        // detected by identity.
        Drawable drawable = view.getBackground();
        applyAttributes(stateAttributes.get(States.Active.stateName), view);

        // StateListDrawable uses the first entry that matches, so pressed must come before the
        // WILD_CARD fallback to the Default background. With no Active attributes the background
        // stays the same and no list is built.
        if (view.getBackground() != drawable) {
            StateListDrawable sld = new StateListDrawable();
            sld.addState(new int[] { android.R.attr.state_pressed }, view.getBackground());
            sld.addState(StateSet.WILD_CARD, drawable);
            CSSUtil.setViewBackground(view, sld);
        }
    }

    private void applyAttributes(Set<ICSSAttribute> attrs, View view) {
        if (null == attrs) return;

        for (final ICSSAttribute attr : attrs) {
            attr.applyTo(this, view);
            // Inheritable attributes are applied to the view itself first, then pushed down its
            // whole subtree.
            if (attr instanceof ICSSInheritableAttribute) {
                applyAttributeToEveryChild(attr, view);
            }
        }
    }

    /**
     * Recursion is depth-first over ViewGroup children and stops at views that are not groups.
     */
    private void applyAttributeToEveryChild(ICSSAttribute attr, View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int k = 0; k < vg.getChildCount(); k++) {
                View child = vg.getChildAt(k);
                attr.applyTo(this, child);
                applyAttributeToEveryChild(attr, child);
            }
        }
    }

    /**
     * A state with no attributes changes nothing.
     */
    public void adjustMeasure(String state, View view, CSSMeasureParams cssMeasureParams) {
        Set<ICSSAttribute> attrs = stateAttributes.get(state);
        if (attrs != null) {
            for (ICSSAttribute attr : attrs) {
                attr.adjustMeasure(view, cssMeasureParams);
            }
        }
    }

    public void adjustLayout(String state, View view, Rect parentBounds, int w, int h, int t) {
        parentLeft = parentBounds.left;
        parentTop = parentBounds.top;
        parentRight = parentBounds.right;
        parentBottom = parentBounds.bottom;

        elementWidth = w;
        elementHeight = h;

        // The box starts at the parent's left edge and at the given top t, not at
        // parentBounds.top. For example, left 10, t 40, w 100 and h 50 give left 10, top 40, right
        // 110 and bottom 90.
        left = parentLeft;
        top = t;
        right = parentLeft + w;
        bottom = t + h;

        Set<ICSSAttribute> attrs = stateAttributes.get(state);
        if (attrs != null) {
            for (ICSSAttribute attr : attrs) {
                attr.adjustLayout(view, this);
            }
        }
    }

}
