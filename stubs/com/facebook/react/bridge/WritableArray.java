/* Stand-in for React Native's bridge: an array written for JS. */
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);

    void pushMap(ReadableMap map);
}
