package com.zalraria.horsetrainer;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.zalraria.react.BackgroundWorkerPackage;

import java.util.Collections;
import java.util.List;

/**
 * Lists the app's React packages; the host creates their native modules when MainActivity starts.
 */
public class MainApplication extends Application implements ReactApplication {

    @Override
    public List<ReactPackage> getPackages() {
        return Collections.singletonList(new BackgroundWorkerPackage());
    }
}
