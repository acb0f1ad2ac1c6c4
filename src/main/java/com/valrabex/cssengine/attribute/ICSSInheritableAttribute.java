package com.valrabex.cssengine.attribute;

/**
 * Marks an attribute that CSSStyle also applies to every descendant of the styled view.
 */
public interface ICSSInheritableAttribute {
}
