/*
 * Collects style rules (Qualifier objects keyed by CSSQualifierIdentifier) from CSS text, streams,
 * files or an assets context, and applies them to Android view trees. Every load passes through
 * CSSParser or the shared assets wrapper and ends in addQualifier, which merges a rule into any
 * stored rule with the same identifier. applyToHierarchy walks the tree depth-first, hands this
 * engine to each CSSLayout, and styles each view through CSSUtil.getStyleForView. CSSUtil caches a
 * computed style on some views and reuses it, so load the rules before applying them. The scale
 * settings and the assets wrapper are static and shared by all engine instances.
 */
package com.valrabex.cssengine;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valrabex.cssengine.style.CSSQualifierIdentifier;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.Qualifier;
import com.valrabex.cssengine.view.CSSLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

public class CSSEngine {
    public static final int CSS_ENGINE_VIEW_TAG_KEY = 2143637929;
    public static float textScaleHeight = 0.64f;
    private HashMap<CSSQualifierIdentifier, Qualifier> qualifiers;
    public static int fixedScaleHeight = 0;
    public static ScaleMode scaleMode = ScaleMode.FIXED;
    /**
     * A single static wrapper. setAssetsContext passes the new context into it rather than
     * replacing it, so a reference obtained from assetsContext() keeps pointing at the same
     * object.
     */
    private static final CSSAssetsContextDefaultWrapper assetsContextWrapper = new CSSAssetsContextDefaultWrapper();
    private static final Object syncObject = new Object();

    public enum ScaleMode {
        DIPS,
        FIXED
    }

    public static CSSAssetsContext assetsContext() {
        return assetsContextWrapper;
    }

    public static void setAssetsContext(CSSAssetsContext assetsContext) {
        assetsContextWrapper.setAssetsContext(assetsContext);
    }

    public CSSEngine() {
        this.qualifiers = new HashMap<>();
    }

    public void loadText(String css) {
        addQualifiers(CSSParser.parseText(css));
    }

    public void loadFromAssetsContext(Context context, String cssFileName) {
        addQualifiers(assetsContextWrapper.getCss(context, cssFileName));
    }

    public void loadStream(InputStream stream) {
        addQualifiers(CSSParser.parseStream(stream));
    }

    /**
     * On a missing or unreadable file the stack trace is printed and no rules are added.
     */
    public void loadFile(File file) {
        try {
            addQualifiers(CSSParser.parseFile(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }
    }

    public void addQualifiers(Collection<Qualifier> qualifiers) {
        if (qualifiers != null && qualifiers.size() != 0) {
            for (Qualifier qualifier : qualifiers) {
                addQualifier(qualifier);
            }
        }
    }

    /**
     * A rule with a new identifier is stored as a new Qualifier built from the argument, not as
     * the argument itself. A repeated identifier is merged into the stored rule with inherit. Null
     * is ignored.
     */
    public void addQualifier(Qualifier qualifier) {
        if (qualifier != null) {
            Qualifier currQualifier = this.qualifiers.get(qualifier.identifier);
            if (currQualifier == null) {
                Qualifier copy = new Qualifier(qualifier);
                this.qualifiers.put(copy.identifier, copy);
                return;
            }
            currQualifier.inherit(qualifier);
        }
    }

    /**
     * A CSSLayout receives the engine before its own style is applied and before its children are
     * visited, so it already holds the engine while its subtree is styled.
     */
    public void applyToHierarchy(View view) {
        if (view != null) {
            if (view instanceof CSSLayout) {
                ((CSSLayout) view).setEngine(this);
            }
            applyToView(view);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View v = vg.getChildAt(i);
                    applyToHierarchy(v);
                }
            }
        }
    }

    public void applyToView(View view) {
        if (view == null) {
            return;
        }
        CSSStyle style = CSSUtil.getStyleForView(this, view);
        style.apply(view);
    }

    public void clear() {
        this.qualifiers.clear();
    }

    public Qualifier getQualifier(CSSQualifierIdentifier identifier) {
        return this.qualifiers.get(identifier);
    }
}
