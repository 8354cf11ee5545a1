/*
 * Checks that prepareEnv makes its native calls in a fixed order with the expected arguments, with
 * and without libraries to register, and that it creates the cache folder on disk.
 */
package com.pelvovik.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvovik.stubs.ShadowXRNativeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Job 11: preparing a system component's native environment. */
@RunWith(RobolectricTestRunner.class)
public class ComponentBridgeTest {

    /**
     * The record shows this toString for the object passed to nativeInitJavaEnv, since records are
     * built with Arrays.deepToString.
     */
    static final class DemoComponent {
        @Override
        public String toString() {
            return "job11";
        }
    }

    /** The native calls that prepareEnv made, leaving out notices of the provider's handler thread. */
    static List<String> prepareEnv(String[] libraryPaths) {
        // The record is static and may already hold calls, so only the tail that this prepareEnv
        // adds is kept.
        int from = ShadowXRNativeHandler.calls().size();
        ComponentBridge.prepareEnv("system-component://demo", new DemoComponent(), "libfatal.so", libraryPaths, "/base");
        List<String> made = new ArrayList<>();
        for (String call : ShadowXRNativeHandler.calls().subList(from, ShadowXRNativeHandler.calls().size())) {
            // Service-change notices can arrive at any moment from another thread and would make
            // the count and order unstable.
            if (!call.startsWith("nativeServiceChanged")) {
                made.add(call);
            }
        }
        return made;
    }

    @Test
    public void prepareEnvRunsItsStepsInOrderAndCreatesTheCacheFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File library = new File(app.getFilesDir(), "libdemo.so");
        assertTrue(library.createNewFile());
        String files = app.getFilesDir().getAbsolutePath();
        String cache = app.getCacheDir().getAbsolutePath() + "/home/root/app/demo/";

        List<String> calls = prepareEnv(new String[] {library.getPath()});

        // There are eleven calls for one library: the loader, a descriptor lookup and a prepare
        // for that library, the preload, the log and Java environments, the app info and four
        // paths.
        assertEquals(11, calls.size());
        // The descriptor number depends on what the shadow opened, so it is checked by pattern and
        // then blanked so the whole list compares at once.
        assertTrue(calls.get(2).matches("nativePrepareLibrary\\[libdemo\\.so, \\d+]"));
        calls.set(2, "nativePrepareLibrary");
        assertEquals(List.of(
                "nativePrepareLibraryLoader[-1]",
                "nativeGetFdByFilePath[" + library.getPath() + "]",
                "nativePrepareLibrary",
                "nativePreloadLibrary[libfatal.so]",
                "nativeInitLogEnv[" + files + "/system/resource/property/persist/property.json]",
                "nativeInitJavaEnv[SystemComponent, job11]",
                "nativeSetXRAppInfo[-1000, 1, system-component://com.pelvovik.component]",
                "nativeSetSystemResourcePath[" + files + "/system/resource/]",
                "nativeSetResourcePath[/base/resource/]",
                "nativeSetDataPath[/base/data/]",
                "nativeSetCachePath[" + cache + "]"), calls);
        assertTrue(new File(cache).isDirectory());
    }

    @Test
    public void prepareEnvWithoutLibrariesRegistersNone() {
        // With null libraries there is no descriptor lookup or prepare step, so the preload comes
        // straight after the loader.
        List<String> calls = prepareEnv(null);

        assertEquals("nativePrepareLibraryLoader[-1]", calls.get(0));
        assertEquals("nativePreloadLibrary[libfatal.so]", calls.get(1));
    }
}
