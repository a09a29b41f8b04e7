package com.zalraria.react;

import android.os.Bundle;

/**
 * An error reported to JS with a code (0 bad options, 1000 a provider's SecurityException,
 * 1002 a configuration error).
 */
public class PluginException extends Exception {
    public static final String CODE_KEY = "code";
    public static final String MESSAGE_KEY = "message";

    private final int code;

    public PluginException(String message, int code) {
        super(message);
        this.code = code;
    }

    public PluginException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(CODE_KEY, code);
        bundle.putString(MESSAGE_KEY, getMessage());
        return bundle;
    }
}
