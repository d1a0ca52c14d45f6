/*
 * Creates the PermissionWebview view through its package the way React Native does. It sets a
 * source prop and checks that the URL was loaded. It then sends a permission request for camera
 * and microphone and checks that the same resources were granted.
 */
package com.calderix;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionWebviewTest {

    @Test
    public void webviewLoadsSourceAndGrantsPermissionRequest() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Stand-in for React Native's JavaScript bridge, which can't run here.
        context.initializeWithInstance(mock(CatalystInstance.class, RETURNS_DEEP_STUBS));
        // The package provides one view manager, and it is this one.
        ViewManager manager = new PermissionWebviewPackage().createViewManagers(context).get(0);
        assertEquals("PermissionWebview", manager.getName());

        WebView view = (WebView) manager.createView(new ThemedReactContext(context, context), null);
        // The source prop is nested as React Native sends it: a map holding uri.
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("source", JavaOnlyMap.of("uri", "https://meet.test/room"))));
        assertEquals("https://meet.test/room", shadowOf(view).getLastLoadedUrl());

        List<String[]> granted = new ArrayList<>();
        String[] asked = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        // Robolectric's shadow exposes the chrome client that the manager installed, so the
        // request reaches that override directly.
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse("https://meet.test");
            }

            public String[] getResources() {
                return asked;
            }

            public void grant(String[] resources) {
                granted.add(resources);
            }

            public void deny() {
                // A deny records an empty array, so it would fail the comparison below.
                granted.add(new String[0]);
            }
        });
        // The granted array must match the requested one in content and order.
        assertArrayEquals(asked, granted.get(0));
    }
}
