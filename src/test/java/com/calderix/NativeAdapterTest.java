package com.calderix;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

@RunWith(RobolectricTestRunner.class)
public class NativeAdapterTest {

    private ReactApplicationContext context;
    private NativeAdapter adapter;
    private String files;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new NativeAdapterPackage().createNativeModules(context);
        adapter = (NativeAdapter) modules.get(0);
        files = context.getFilesDir().getAbsolutePath();
    }

    @Test
    public void packageRegistersNativeAdapterModule() {
        assertEquals(1, new NativeAdapterPackage().createNativeModules(context).size());
        assertEquals("NativeAdapter", adapter.getName());
    }

    @Test
    public void interactiveActivityUrlMapsOntoFilesDir() throws Exception {
        Promise player = mock(Promise.class);
        // Both the player URL and the URL in its cp query parameter are mapped, keeping the query
        // in place.
        adapter.initInteractiveActivityUrl("https://cdn.test/players/Quiz/player.html?cp=https://cdn.test/Files/Mod1/act.json", player);
        verify(player).resolve("file://" + files + "/Quiz/player.html?cp=file://" + files + "/Mod1/act.json");

        Promise plain = mock(Promise.class);
        adapter.initInteractiveActivityUrl("https://cdn.test/Files/Mod1/page/index.html", plain);
        // Without a cp parameter the path from the module folder down is kept as is.
        verify(plain).resolve("file://" + files + "/Mod1/page/index.html");
    }

    @Test
    public void videoUrlMapsOntoFilesDirWithoutQuery() throws Exception {
        Promise promise = mock(Promise.class);
        // The token query is dropped from the local path, as it is when downloaded files are
        // saved.
        adapter.initVideo("https://cdn.test/media/Mod1/intro.mp4?token=abc", promise);
        verify(promise).resolve("file://" + files + "/Mod1/intro.mp4");
    }

    @Test
    public void fileBlobIsBase64OfLocalCopyAndStaysInsideFilesDir() throws Exception {
        new File(files, "Mod1").mkdirs();
        Files.write(new File(files, "Mod1/data.txt").toPath(), "hello".getBytes("UTF-8"));
        Promise promise = mock(Promise.class);
        adapter.getFileBlobFromUrl("https://cdn.test/Files/Mod1/data.txt?v=2", promise);
        // The expected value is the Base64 of the five bytes written above and ends in a newline,
        // so the encoding adds one. The v=2 query is ignored.
        verify(promise).resolve("aGVsbG8=\n");

        Promise missing = mock(Promise.class);
        adapter.getFileBlobFromUrl("https://cdn.test/Files/Mod2/data.txt", missing);
        // Nothing was written under Mod2, so the Promise is rejected and not resolved.
        verify(missing).reject(any(FileNotFoundException.class));

        Files.write(new File(context.getFilesDir().getParentFile(), "secret.txt").toPath(), "secret".getBytes("UTF-8"));
        Promise outside = mock(Promise.class);
        // The file exists one level above filesDir, yet a URL that would reach it is rejected as
        // not found.
        adapter.getFileBlobFromUrl("https://cdn.test/../secret.txt", outside);
        verify(outside).reject(any(FileNotFoundException.class));
    }

    @Test
    public void storagePathIsPrimaryExternalFilesDir() {
        // The first entry of getExternalFilesDirs(null) is the primary external storage.
        assertEquals(context.getExternalFilesDirs(null)[0].getAbsolutePath(), adapter.getStoragePath());
    }
}
