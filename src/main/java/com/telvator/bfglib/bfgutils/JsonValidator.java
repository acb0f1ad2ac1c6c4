/*
 * Lets an object report whether its parsed JSON is valid.
 */
package com.telvator.bfglib.bfgutils;

public interface JsonValidator {
    boolean jsonIsValid();
}
