/*
 * Registers React Native's web view under its own name and gives it a chrome client that answers
 * browser prompts without asking the user. Console messages, geolocation prompts and page
 * permission requests are each answered at once, and the view is returned unchanged otherwise.
 */
package com.calderix;

import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.webview.ReactWebViewManager;

/**
 * React Native's web view under the name PermissionWebview, granting what a page's permission
 * request asks for (camera, microphone).
 */
public class PermissionWebviewViewManager extends ReactWebViewManager {

    @Override
    public String getName() {
        // JavaScript uses this name to pick the component, and the tests find this manager by it.
        return "PermissionWebview";
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        WebView webView = super.createViewInstance(reactContext);
        // Replaces React Native's chrome client, so its console and geolocation answers are kept.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Returning true marks the message as handled, so the default console output does
                // not happen.
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows geolocation for this origin with retain set to false, so the answer is
                // not stored and each later prompt is allowed again.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants exactly the resources the page asked for, whatever they are, with no
                // prompt.
                request.grant(request.getResources());
            }
        });
        return webView;
    }
}
