/*
 * Stand-in for React Native's bridge (no JS engine runs on a JVM). It plays the bridge's part:
 * holds the native modules, dispatches JS calls to their @ReactMethods, forwards the host's
 * lifecycle to its listeners and delivers emitted events to the JS side's listeners.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
    private final List<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceEventManagerModule.RCTDeviceEventEmitter> jsListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> modules = new ConcurrentHashMap<>();

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
        for (DeviceEventManagerModule.RCTDeviceEventEmitter listener : jsListeners) {
            listener.emit(eventName, data);
        }
    };

    public ReactApplicationContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        lifecycleListeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        return (T) emitter;
    }

    /** The JS side listens to the events that the modules emit. */
    public void addJSEventListener(DeviceEventManagerModule.RCTDeviceEventEmitter listener) {
        jsListeners.add(listener);
    }

    public void registerModule(NativeModule module) {
        modules.put(module.getName(), module);
    }

    /**
     * A call from JS: runs the module's @ReactMethod of that name. Only a blocking synchronous
     * method hands its value back; any other answers through its callbacks alone.
     */
    public Object callNativeMethod(String moduleName, String methodName, Object... args) {
        NativeModule module = modules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("Unknown module " + moduleName);
        }
        for (Method method : module.getClass().getMethods()) {
            ReactMethod annotation = method.getAnnotation(ReactMethod.class);
            if (annotation != null && method.getName().equals(methodName)
                    && method.getParameterCount() == args.length) {
                try {
                    Object result = method.invoke(module, args);
                    return annotation.isBlockingSynchronousMethod() ? result : null;
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("Unknown method " + moduleName + "." + methodName);
    }

    public void onHostResume() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleListeners) {
            listener.onHostDestroy();
        }
    }
}
