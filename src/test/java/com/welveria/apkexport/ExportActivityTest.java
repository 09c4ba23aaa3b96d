/*
 * Runs ExportActivity under Robolectric and checks two things: when it unpacks resources.zip into
 * the app's external files folder, and which runtime Activity it starts for each mode. Each test
 * seeds the folder with write and builds the activity. Where the unpacking must finish first, it
 * waits in awaitFinish. It then reads the started intent through started and the folder's contents
 * through read. clearFolder runs before and after every test, so the version file and unpacked
 * files never carry over between tests.
 */
package com.welveria.apkexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.welveria.droidqt.QtActivity;
import com.welveria.droidsdl.NativeActDummy;
import com.welveria.droidsdl.SDL4droidMain;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The manifest gives versionCode 1 and mode 1. src/test/assets/resources.zip holds sdlapp, the
// directory entry saves/ and data/level.txt, whose folder has no entry of its own.
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest
{
    /**
     * Ends in a slash because the currdir extra is compared to it exactly and cmdline is expected
     * as DIR + "sdlapp".
     */
    private static final String DIR = "/sdcard/Android/data/com.welveria.apkexport/files/";
    private final File dir = new File(DIR);

    @Before
    @After
    public void clearFolder() {
        ExportActivity.DeleteRecursive(dir);
        // Removes the plain file that the folder-cannot-be-made test puts at this path;
        // File.delete leaves a non-empty directory alone, so elsewhere this only drops an emptied
        // parent.
        dir.getParentFile().delete();
    }

    private void write(String name, String text) throws Exception {
        dir.mkdirs();
        Files.writeString(new File(dir, name).toPath(), text);
    }

    private String read(String name) throws Exception {
        return Files.readString(new File(dir, name).toPath());
    }

    /**
     * getNextStartedActivity consumes the intent, so each call checks the next start, including
     * the no-animation flag and that the activity finished itself.
     */
    private static Intent started(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());
        return intent;
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the paused main looper each round so that work
     * posted back to it runs; on timeout it returns quietly and the later assertions fail instead.
     */
    private static void awaitFinish(Activity activity) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static ExportActivity start(int mode) {
        // Only get() is called, so onCreate never runs and the given mode is started directly
        // instead of the manifest's mode 1.
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).get();
        activity.start(mode);
        return activity;
    }

    /**
     * Modes 1 and 4 both receive these three extras.
     */
    private static void assertSdlExtras(Intent intent) {
        assertEquals("application", intent.getStringExtra("libname"));
        assertEquals(DIR, intent.getStringExtra("currdir"));
        assertEquals(DIR + "sdlapp", intent.getStringExtra("cmdline"));
    }

    @Test
    public void launchUnpacksStaleResourcesThenStartsManifestMode() throws Exception {
        // "0" differs from the manifest's versionCode 1, so the folder counts as stale.
        write("resources_version_donotedit.bin", "0\n");
        write("old.txt", "old");

        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).create().get();

        // Checked before awaitFinish, so the dialog must already be showing and old.txt already
        // deleted when create returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unpacking resources...", shadowOf(dialog).getTitle().toString());
        assertTrue(dialog.isShowing());
        assertFalse(new File(dir, "old.txt").exists());
        awaitFinish(activity);
        assertFalse(dialog.isShowing());
        assertEquals("app\n", read("sdlapp"));
        assertEquals("level 1\n", read("data/level.txt"));
        // saves/ has its own zip entry, but data/ has none, so reading data/level.txt shows that a
        // file's parent folders get created as well.
        assertTrue(new File(dir, "saves").isDirectory());
        // Seeded as "0\n" but expected back as exactly "1", with no newline.
        assertEquals("1", read("resources_version_donotedit.bin"));
        assertSdlExtras(started(activity, SDL4droidMain.class));
    }

    @Test
    public void launchWhenFolderCannotBeMadeUnpacksOnceThenStartsManifestMode() throws Exception {
        // A file in place of the folder's parent makes the unpack and the version write fail.
        dir.getParentFile().getParentFile().mkdirs();
        // An empty file takes the name of the files folder's parent, so no directory can be made
        // under it.
        Files.writeString(dir.getParentFile().toPath(), "");

        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).create().get();
        awaitFinish(activity);

        Intent intent = started(activity, SDL4droidMain.class);
        // With the folder unusable, currdir is expected to fall back to "/sdcard/".
        assertEquals("/sdcard/", intent.getStringExtra("currdir"));
        // One start and one shown dialog show that the failed unpack is not retried.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void launchWithCurrentVersionStartsAtOnceWithoutUnpacking() throws Exception {
        // Matches versionCode 1, so nothing is unpacked: old.txt stays and sdlapp never appears.
        write("resources_version_donotedit.bin", "1\n");
        write("old.txt", "old");

        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).create().get();

        assertSdlExtras(started(activity, SDL4droidMain.class));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("old", read("old.txt"));
        assertFalse(new File(dir, "sdlapp").exists());
    }

    @Test
    public void startLaunchesTheRuntimeOfEachMode() throws Exception {
        write("resources_version_donotedit.bin", "1");

        started(start(0), TermActivity.class);
        assertSdlExtras(started(start(1), SDL4droidMain.class));
        started(start(2), NativeActDummy.class);
        ExportActivity activity = start(3);
        Intent qt = started(activity, QtActivity.class);
        // Qt gets a library path under the app's dataDir rather than a path inside the resources
        // folder.
        assertEquals(activity.getApplicationInfo().dataDir + "/lib/libapplication.so", qt.getStringExtra("lib_fname"));
        assertEquals("cutehack", qt.getStringExtra("lib_name"));
        assertEquals("", qt.getStringExtra("params"));
        assertTrue(qt.getBooleanExtra("isexported", false));
        assertSdlExtras(started(start(4), SDLActivity.class));
    }

    @Test
    public void startWithUnknownModeStartsNothingAndFinishes() throws Exception {
        write("resources_version_donotedit.bin", "1");

        // 5 lies just past the highest mode the test starts, 4.
        ExportActivity activity = start(5);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
