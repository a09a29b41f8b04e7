/* Stand-in for React Native's bridge: marks a native module method that JS may call. */
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
    /** Only such a method hands its return value back to JS; others answer through callbacks. */
    boolean isBlockingSynchronousMethod() default false;
}
