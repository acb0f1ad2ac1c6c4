package com.valrabex.cssengine.style;

/**
 * The states a rule can name after ":"; Active is the pressed state.
 */
public enum States {
    Default("default"),
    Active("active");

    public final String stateName;

    States(String stateName) {
        this.stateName = stateName;
    }
}
