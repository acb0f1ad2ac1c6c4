/*
 * Gathers the qualifiers named in one view's tag into one id, an ordered set of type qualifiers
 * and an ordered set of class qualifiers. update merges each one with the engine's rule of the
 * same identifier, and fillStyle then writes them into a CSSStyle. Call update before fillStyle,
 * as CSSUtil does, so the engine's rules are merged in.
 */
package com.valrabex.cssengine;

import android.text.TextUtils;

import com.valrabex.cssengine.style.CSSQualifierIdentifier;
import com.valrabex.cssengine.style.CSSStyle;
import com.valrabex.cssengine.style.Qualifier;

import java.util.LinkedHashMap;
import java.util.Map;

public class CSSViewStyle {
    private Qualifier id;
    private CSSEngine cssEngine;
    /**
     * LinkedHashMap keeps the order in which names appear in the tag. A repeated identifier is
     * merged into its first entry.
     */
    private final Map<CSSQualifierIdentifier, Qualifier> classQualifiers;
    private final Map<CSSQualifierIdentifier, Qualifier> typeQualifiers;

    public CSSViewStyle(CSSEngine engine) {
        this.cssEngine = engine;
        this.classQualifiers = new LinkedHashMap<>();
        this.typeQualifiers = new LinkedHashMap<>();
    }

    public void addQualifier(String qualifierName) {
        if (TextUtils.isEmpty(qualifierName)) {
            return;
        }
        Qualifier q = new Qualifier(qualifierName);
        addQualifier(q);
    }

    private void addQualifier(Qualifier qualifier) {
        switch (qualifier.identifier.selector) {
            case ID:
                // A view keeps one id qualifier, and any later id name is merged into the first
                // with inherit.
                if (this.id == null) {
                    this.id = qualifier;
                    return;
                } else {
                    this.id.inherit(qualifier);
                    return;
                }
            case TYPE:
                addQualifier(this.typeQualifiers, qualifier);
                return;
            case CLASS:
                addQualifier(this.classQualifiers, qualifier);
                return;
            // Qualifiers with any other selector kind are ignored.
            default:
                return;
        }
    }

    private void addQualifier(Map<CSSQualifierIdentifier, Qualifier> targetMap, Qualifier qualifier) {
        if (qualifier == null) {
            return;
        }
        Qualifier q = targetMap.get(qualifier.identifier);
        if (q == null) {
            // A new Qualifier built from the argument is stored, so the map does not hold the
            // caller's instance.
            Qualifier copy = new Qualifier(qualifier);
            targetMap.put(copy.identifier, copy);
        } else {
            q.inherit(qualifier);
        }
    }

    public void fillStyle(CSSStyle targetStyle) {
        if (targetStyle == null) {
            return;
        }
        // Qualifiers are written in the order type, then class, then id, so the id qualifier is
        // written last.
        for (Qualifier q : this.typeQualifiers.values()) {
            q.fillStyle(targetStyle);
        }
        for (Qualifier q2 : this.classQualifiers.values()) {
            q2.fillStyle(targetStyle);
        }
        if (this.id != null) {
            this.id.fillStyle(targetStyle);
        }
    }

    public void update() {
        for (Qualifier q : this.typeQualifiers.values()) {
            // getQualifier returns null when the engine has no rule with this identifier.
            Qualifier parent = this.cssEngine.getQualifier(q.identifier);
            q.inherit(parent);
        }
        for (Qualifier q2 : this.classQualifiers.values()) {
            Qualifier parent2 = this.cssEngine.getQualifier(q2.identifier);
            q2.inherit(parent2);
        }
        if (this.id != null) {
            Qualifier parent3 = this.cssEngine.getQualifier(this.id.identifier);
            this.id.inherit(parent3);
        }
    }
}
