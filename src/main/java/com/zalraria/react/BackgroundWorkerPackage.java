/*
 * Hands React Native one native module, a new BackgroundWorkerModule bound to the given
 * application context, each time the host asks this package for its modules.
 */
package com.zalraria.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates the IPOSBackgroundWorker native module.
 */
public class BackgroundWorkerPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new BackgroundWorkerModule(reactContext));
        return modules;
    }
}
