package co.midalor.sdk.internal.net.action;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a request entity that must be filled before the request is sent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface IsRequired {
    enum Type {
        STRING, DATE_MONTH, DATE_YEAR
    }

    boolean value() default true;

    Type type() default Type.STRING;
}
