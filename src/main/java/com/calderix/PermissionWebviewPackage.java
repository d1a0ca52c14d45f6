/*
 * Registers PermissionWebviewViewManager as a native view with React Native and adds no bridge
 * modules, so only the view manager list has an entry.
 */
package com.calderix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PermissionWebviewPackage implements ReactPackage {

    // ---NativeModules---

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    // ---ReactNativeView---
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A new view manager is created on every call.
        return Arrays.<ViewManager>asList(
                new PermissionWebviewViewManager());
    }
}
