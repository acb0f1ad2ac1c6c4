/*
 * Holds the attributes declared in one CSS block, one per attribute class, so a later attribute of
 * the same class replaces an earlier one. Background declarations are merged field by field into a
 * background copy that the block owns. Attributes that modify a background are also recorded so
 * they can be written onto that copy. apply gives the other attributes to a CSSStyle under a state
 * and runs the modifiers against the block's background.
 */
package com.valrabex.cssengine;

import com.valrabex.cssengine.attribute.CSSBackground;
import com.valrabex.cssengine.attribute.CSSBackgroundModifier;
import com.valrabex.cssengine.style.CSSStyle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CSSStyleBlock {
    private CSSBackground background;
    public final Map<Class<? extends ICSSAttribute>, ICSSAttribute> attributes = new HashMap<>();
    /**
     * Keyed by the modifier's class name, so only the last modifier of each class is kept. A
     * capacity of 4 with load factor 1 holds four entries before the map resizes.
     */
    private final Map<String, CSSBackgroundModifier> backgroundModifiers = new HashMap<>(4, 1.0f);

    /**
     * Copies each field the source has set onto the target, so a later background declaration
     * overrides only the parts it names. Example: a background with only a color, followed by one
     * with only a path, leaves the merged copy with both the color and the path.
     */
    private static void setupBackgroundAttribute(CSSBackground targetAttribute, CSSBackground attribute) {
        if (targetAttribute == null || attribute == null) {
            return;
        }
        // The color field is never null; COLOR_DEFAULT_VALUE marks "no color".
        if (attribute.getColor() != null && !attribute.getColor().equals(CSSBackground.COLOR_DEFAULT_VALUE)) {
            targetAttribute.setColor(attribute.getColor());
        }
        if (attribute.getPath() != null) {
            targetAttribute.setPath(attribute.getPath());
        }
        if (attribute.getHeight() != null) {
            targetAttribute.setHeight(attribute.getHeight());
        }
        if (attribute.getPositionX() != null) {
            targetAttribute.setPositionX(attribute.getPositionX());
        }
        if (attribute.getPositionY() != null) {
            targetAttribute.setPositionY(attribute.getPositionY());
        }
        if (attribute.getTileMode() != null) {
            targetAttribute.setTileMode(attribute.getTileMode());
        }
        if (attribute.getWidth() != null) {
            targetAttribute.setWidth(attribute.getWidth());
        }
    }

    public void addAttributesFromBlock(CSSStyleBlock block) {
        Collection<ICSSAttribute> blockAttributes = block.attributes.values();
        if (blockAttributes.size() != 0) {
            for (ICSSAttribute a : blockAttributes) {
                addAttribute(a);
            }
        }
    }

    public void addAttribute(ICSSAttribute attribute) {
        if (attribute != null) {
            if (CSSBackground.class.equals(attribute.getClass())) {
                // Merged into a copy owned by this block, so a background shared with other
                // selectors or with the parsed stylesheet is never changed.
                CSSBackground merged = this.background == null ? new CSSBackground() : this.background.clone();
                setupBackgroundAttribute(merged, (CSSBackground) attribute);
                this.background = merged;
                // The merged copy, not the incoming attribute, is what gets stored in the
                // attribute map.
                attribute = merged;
            }
            // Modifiers are also kept in the attribute map, which is how apply finds them.
            if (attribute instanceof CSSBackgroundModifier) {
                this.backgroundModifiers.put(attribute.getClass().getName(), (CSSBackgroundModifier) attribute);
            }
            // The key is the exact runtime class, so a subclass is stored separately from its
            // parent type.
            this.attributes.put(attribute.getClass(), attribute);
        }
    }

    public void setupBackground() {
        for (CSSBackgroundModifier modifier : this.backgroundModifiers.values()) {
            modifier.setupToBackground(this.background);
        }
    }

    /**
     * Iterates in HashMap order. Modifiers write into this block's background object instead of
     * being added to the style.
     */
    public void apply(String state, CSSStyle targetStyle) {
        for (ICSSAttribute attr : this.attributes.values()) {
            if (attr instanceof CSSBackgroundModifier) {
                ((CSSBackgroundModifier) attr).setupToBackground(this.background);
            } else {
                targetStyle.addAttribute(state, attr);
            }
        }
    }

    public String getAttributeValueByAttributeClass(Class<? extends ICSSAttribute> attributeClass) {
        String value = this.attributes.get(attributeClass).getValue();
        return value == null ? "" : value;
    }

    public ICSSAttribute getAttributeByClass(Class<? extends ICSSAttribute> attributeClass) {
        return this.attributes.get(attributeClass);
    }

    public boolean containsAttribute(Class<? extends ICSSAttribute> attributeClass) {
        return this.attributes.containsKey(attributeClass);
    }

    public Collection<ICSSAttribute> getAttributes() {
        return this.attributes.values();
    }
}
