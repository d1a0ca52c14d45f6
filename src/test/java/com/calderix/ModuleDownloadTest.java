/*
 * Tests the module download path from start to end against a local HTTP server that serves byte
 * arrays by request path. makeModuleOffline fetches the files and extracts a ZIP into the module
 * folder. It then deletes the ZIP and reports through the success or failure Callback, which
 * records into results. A separate test drives UnzipAsyncTask directly with a good archive and a
 * cut-off archive. idleUntil pumps the main looper so that AsyncTask's main-thread steps run under
 * Robolectric.
 */
package com.calderix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModuleDownloadTest {

    /**
     * Keyed by URL path only, so a query such as ?v=1 does not change which body is returned.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private final List<String> results = new ArrayList<>();
    private final Callback success = args -> results.add("success " + args[0]);
    private final Callback failure = args -> results.add("failure " + args[0]);
    private HttpServer server;
    private String base;
    private ReactApplicationContext context;
    private NativeAdapter adapter;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port it actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, so an unknown path becomes an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        adapter = (NativeAdapter) new NativeAdapterPackage().createNativeModules(context).get(0);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void moduleIsDownloadedExtractedAndReported() throws Exception {
        byte[] zip = zip("index.html", "<p>hi</p>", "img/a.txt", "a");
        served.put("/Files/Mod1/Pack.ZIP", zip);
        served.put("/Files/Mod1/notes.txt", "notes".getBytes("UTF-8"));
        // The ZIP URL has a query so the test shows that the saved name drops it; both files sit
        // under Mod1, which becomes the folder.
        String list = "[{\"url\":\"" + base + "/Files/Mod1/Pack.ZIP?v=1\"},{\"url\":\"" + base + "/Files/Mod1/notes.txt\"}]";
        File folder = new File(context.getFilesDir(), "Mod1");

        // The total is the ZIP size plus the 5 bytes of notes.txt, the exact byte sum, so progress
        // ends at 100%.
        adapter.makeModuleOffline("m1", list, "Module One", zip.length + 5, true, success, failure);
        // Waiting for results alone is not enough, because the test also expects the archive to be
        // gone after extraction.
        idleUntil(() -> !results.isEmpty() && !new File(folder, "Pack.ZIP").exists());

        assertEquals(Arrays.asList("success m1"), results);
        assertEquals("<p>hi</p>", read(new File(folder, "index.html")));
        assertEquals("a", read(new File(folder, "img/a.txt")));
        assertEquals("notes", read(new File(folder, "notes.txt")));
        assertFalse(new File(folder, "Pack.ZIP").exists());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The only notification; after the download ends it shows the completion title and is no
        // longer ongoing.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Download Complete", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);
    }

    @Test
    public void missingFileAndMalformedListReachFailure() throws Exception {
        // The 404 makes the download fail, and the failure Callback gets the module id.
        adapter.makeModuleOffline("m2", "[{\"url\":\"" + base + "/Files/Mod2/gone.mp4\"}]", "Module Two", 10, false, success, failure);
        idleUntil(() -> !results.isEmpty());
        // No wait follows, so the assertion shows that a list that isn't valid JSON is reported
        // before makeModuleOffline returns.
        adapter.makeModuleOffline("m3", "{not a list", "Module Three", 10, false, success, failure);

        assertEquals(Arrays.asList("failure m2", "failure m3"), results);
    }

    @Test
    public void unzipSkipsEntriesOutsideItsFolderAndKeepsCorruptArchive() throws Exception {
        File archive = new File(context.getFilesDir(), "pack.zip");
        // The second entry would resolve from filesDir/Mod3 to the parent of filesDir; the test
        // expects it to be skipped while extraction still completes.
        Files.write(archive.toPath(), zip("ok.txt", "ok", "../../escape.txt", "x"));
        List<Object> outcome = new ArrayList<>();
        unzip(archive, outcome);
        assertEquals(Arrays.asList("complete"), outcome);
        assertEquals("ok", read(new File(context.getFilesDir(), "Mod3/ok.txt")));
        assertFalse(new File(context.getFilesDir().getParentFile(), "escape.txt").exists());

        // Keeps the first 40 bytes of a 5000-byte entry's archive, so reading it fails partway
        // through.
        byte[] corrupt = Arrays.copyOf(zip("big.txt", new String(new char[5000]).replace('\0', 'z')), 40);
        Files.write(archive.toPath(), corrupt);
        outcome.clear();
        unzip(archive, outcome);
        assertTrue(outcome.get(0) instanceof Exception);
        // A failed extraction must leave the archive byte-for-byte as it was.
        assertArrayEquals(corrupt, Files.readAllBytes(archive.toPath()));
    }

    private void unzip(File archive, List<Object> outcome) throws Exception {
        // Overrides both outcome hooks to record into outcome; the extraction target is the Mod3
        // folder under filesDir.
        new UnzipAsyncTask(context, archive.getAbsolutePath(), "Mod3") {
            @Override
            public void onComplete() {
                outcome.add("complete");
            }

            @Override
            public void onFailed(Exception error) {
                outcome.add(error);
            }
        }.execute();
        idleUntil(() -> !outcome.isEmpty());
    }

    /**
     * Returns quietly after 20 seconds without the condition, so the assertions that follow report
     * what went wrong.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Takes name and text in pairs; an odd count throws on the missing text.
     */
    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
