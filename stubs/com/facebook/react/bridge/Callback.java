/* Stand-in for React Native's bridge (its JS runtime can't run on a JVM): a callback that JS passed to a native method. */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
