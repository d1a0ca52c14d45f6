/*
 * Builds a React Native application context with a mocked bridge and gets the adapter module and
 * view managers from their packages. It then reads a JSON array of calls. Entries with "method"
 * are called on the adapter by reflection, and the other entries create a named view, set its
 * props and send it a permission request. After each call, settle drains the background tasks and
 * the main looper, so each call's callbacks print below it. At the end it prints every posted
 * notification and every file under filesDir.
 */
package com.calderix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.stubbing.Answer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not part of the test run: does React Native's part under Robolectric. It takes the
 * module and view managers from the two packages as React Native does and carries out the calls
 * in the JSON file named by -Dcalls, printing what each returns, calls back or grants:
 * mvn -q test -Dtest=Example -Dcalls=calls.json (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final Gson gson = new Gson();

    @Test
    public void run() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Stand-in for React Native's JavaScript bridge, which can't run here.
        context.initializeWithInstance(mock(CatalystInstance.class, RETURNS_DEEP_STUBS));
        // The adapter package registers one module, so index 0 is the NativeAdapter.
        NativeAdapter adapter = (NativeAdapter) new NativeAdapterPackage().createNativeModules(context).get(0);
        List<ViewManager> managers = new PermissionWebviewPackage().createViewManagers(context);

        // The file path comes from the calls system property. A missing property makes FileReader
        // fail before any call runs.
        for (JsonElement element : gson.fromJson(new FileReader(System.getProperty("calls")), JsonArray.class)) {
            JsonObject call = element.getAsJsonObject();
            System.out.println("> " + call);
            try {
                if (call.has("method")) {
                    callMethod(adapter, call.get("method").getAsString(), call.getAsJsonArray("args"));
                } else {
                    showView(context, managers, call);
                }
            } catch (Exception e) {
                // Reflection wraps the adapter's own exception, so the cause is printed to show
                // what the method threw.
                System.out.println("  threw " + (e instanceof InvocationTargetException ? e.getCause() : e));
            }
            // Runs even after a throw, so work a failed call has started still finishes before the
            // next entry.
            settle();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Shows the last state of each notification. A download notification therefore shows its
        // completed title, not its progress steps.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " | progress " + notification.extras.getInt(Notification.EXTRA_PROGRESS)
                    + "/" + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        Path filesDir = context.getFilesDir().toPath();
        // Lists the files relative to filesDir, so both downloaded and extracted files appear with
        // their sizes.
        Files.walk(filesDir).filter(Files::isRegularFile).forEach(path ->
                System.out.println("file: " + filesDir.relativize(path) + " " + path.toFile().length() + " bytes"));
    }

    private void callMethod(NativeAdapter adapter, String name, JsonArray args) throws Exception {
        // Takes the first public method with that name, so overloads can't be chosen, and an
        // unknown name throws NoSuchElementException.
        Method method = Arrays.stream(NativeAdapter.class.getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // Counts only the JSON arguments used. Callback and Promise parameters are filled with
        // mocks and take no entry from args.
        int given = 0;
        for (int i = 0; i < types.length; i++) {
            String label = "  " + name + " " + types[i].getSimpleName() + " argument " + i + ": ";
            // Callback and Promise stand-ins print each call they receive.
            Answer<Object> printer = invocation -> {
                System.out.println(label + invocation.getMethod().getName() + Arrays.deepToString(invocation.getArguments()));
                return null;
            };
            // Example: for a method taking three Strings and then two Callbacks, the JSON args
            // hold three values and both Callbacks print what they receive.
            if (types[i] == Callback.class || types[i] == Promise.class) {
                values[i] = mock(types[i], printer);
                continue;
            }
            JsonElement arg = args.get(given++);
            if (types[i] == float.class) {
                values[i] = arg.getAsFloat();
            } else if (types[i] == boolean.class) {
                values[i] = arg.getAsBoolean();
            } else {
                // A JSON array or object is passed as its JSON text, so a file list can be written
                // inline; a number given for a String parameter arrives as its text.
                values[i] = arg.isJsonPrimitive() ? arg.getAsString() : arg.toString();
            }
        }
        Object result = method.invoke(adapter, values);
        // A void method prints nothing more; its results appear only through the printing Callback
        // and Promise mocks.
        if (method.getReturnType() != void.class) {
            System.out.println("  returned " + result);
        }
    }

    private void showView(ReactApplicationContext context, List<ViewManager> managers, JsonObject call) {
        String name = call.get("view").getAsString();
        // Matches by getName, for example PermissionWebview; an unknown name throws and is
        // reported as a failed call.
        ViewManager manager = managers.stream().filter(m -> m.getName().equals(name)).findFirst().get();
        WebView view = (WebView) manager.createView(new ThemedReactContext(context, context), null);
        // Props go through the same diff map React Native uses, so a source prop with a uri loads
        // that URL.
        manager.updateProperties(view, new ReactStylesDiffMap(toMap(call.getAsJsonObject("props"))));
        System.out.println("  loaded " + shadowOf(view).getLastLoadedUrl());
        // The request field is a JSON array of resource names; it is what the stub request returns
        // from getResources.
        String[] resources = gson.fromJson(call.get("request"), String[].class);
        // The stub reports the page's origin as the last loaded URL and prints whichever of grant
        // or deny the client calls.
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(shadowOf(view).getLastLoadedUrl());
            }

            public String[] getResources() {
                return resources;
            }

            public void grant(String[] granted) {
                System.out.println("  granted " + Arrays.toString(granted));
            }

            public void deny() {
                System.out.println("  denied " + Arrays.toString(resources));
            }
        });
    }

    /** Props as React Native hands them to a view manager. */
    private JavaOnlyMap toMap(JsonObject json) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonObject()) {
                map.putMap(key, toMap(value.getAsJsonObject()));
            } else if (value.getAsJsonPrimitive().isBoolean()) {
                map.putBoolean(key, value.getAsBoolean());
            } else if (value.getAsJsonPrimitive().isNumber()) {
                // React Native hands every number to a view manager as a double, so integers are
                // stored the same way.
                map.putDouble(key, value.getAsDouble());
            } else {
                map.putString(key, value.getAsString());
            }
        }
        return map;
    }

    /** Runs the main looper until no AsyncTask is queued or running and nothing is left to post, as a
     * JavaScript caller awaits each call's callbacks before its next call. */
    private static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Gives up after 60 seconds, so a download that never ends can't hang the run.
        long end = System.currentTimeMillis() + 60000;
        do {
            // Runs what AsyncTask posted to the main thread, such as onPreExecute, progress
            // updates and onPostExecute, since the Robolectric main looper doesn't run on its own.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
        // One more pass delivers anything posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
