/*
 * Looks up resources by name and type through the application context of the wrapped Context and
 * the application's own package name. Instances come only from newInstance, because the
 * constructor is private.
 */
package com.zalraria.worker;

import android.content.Context;

/**
 * Get resource identifier by name.
 */
public class ResourceResolver {
    private Context mContext;

    private ResourceResolver(Context context) {
        mContext = context;
    }

    private Context getApplicationContext() {
        return mContext.getApplicationContext();
    }

    /**
     * getIdentifier returns 0 when nothing matches, so getDrawable can return 0, and getString
     * then fails on resource id 0.
     */
    public int getAppResource (String name, String type) {
        Context appContext = getApplicationContext();
        return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
    }

    public Integer getDrawable(String name) {
        return getAppResource(name, "drawable");
    }

    public String getString(String name) {
        return getApplicationContext().getString(getAppResource(name, "string"));
    }

    public static ResourceResolver newInstance(Context context) {
        return new ResourceResolver(context);
    }
}
