/*
 * Tests the self-update download: DownloadFile fetches an archive from a loopback server while a
 * progress dialog shows, saves it in the cache dir named after the package, and opens the
 * installer only when the archive's package name and signature match the installed app.
 * ShadowArchiveParser replaces the package manager's archive parsing so each test chooses what the
 * downloaded file parses as, and setUp gives the installed package a known signature to compare
 * against.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.app.ApplicationPackageManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.Launch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadFileTest.ShadowArchiveParser.class)
public class DownloadFileTest {
    /**
     * Signature given to the installed app in setUp; an archive must carry it to be installed.
     */
    private static final Signature RELEASE_KEY = new Signature(new byte[] {1, 2, 3});
    private static final byte[] ARCHIVE = "update archive".getBytes();

    /** Plays the package parser: Robolectric can't read an archive's signatures. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowArchiveParser extends ShadowApplicationPackageManager {
        /**
         * Static so tests can set it before a download; null plays an archive that can't be
         * parsed.
         */
        static PackageInfo archive;

        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
            return archive;
        }
    }

    private Activity activity;
    private LoopbackServer server;
    private File apk;

    @Before
    public void setUp() throws Exception {
        activity = Launch.launcherActivity();
        server = new LoopbackServer();
        server.files.put("/update.apk", ARCHIVE);
        apk = new File(activity.getCacheDir(), activity.getPackageName() + ".apk");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {RELEASE_KEY};
        // Reset in each setUp because the shadow's static outlives a test.
        ShadowArchiveParser.archive = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs one download and waits for its progress dialog to close, idling the main looper between
     * sleeps so work posted from the download thread runs; up to 500 times 20 ms, about ten
     * seconds.
     */
    private Dialog download(String path) throws Exception {
        new DownloadFile(activity).downloadFile(server.url(path), false);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        for (int wait = 0; wait < 500 && progress.isShowing(); wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(progress.isShowing());
        // Exactly one plain GET without a Range header is expected per download.
        assertEquals("GET " + path + " range=null ", server.requests.poll(1, TimeUnit.SECONDS));
        return progress;
    }

    private static PackageInfo archive(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        return info;
    }

    @Test
    public void archiveOfThisPackageWithTheInstalledSignatureIsInstalled() throws Exception {
        ShadowArchiveParser.archive = archive(activity.getPackageName(), RELEASE_KEY);
        download("/update.apk");
        assertArrayEquals(ARCHIVE, Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Served through the file provider's update path, the file named as the package name plus
        // .apk.
        assertEquals(Uri.parse("content://com.pririfen.base.fileprovider/update/" + apk.getName()), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(ARCHIVE, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void otherArchivesAreDeletedAndNotInstalled() throws Exception {
        // Three rejections: a null parse, another package with the same key, and this package with
        // a different key; each rejected file must be deleted and no installer started.
        PackageInfo[] others = {null, archive("com.other.game", RELEASE_KEY),
                archive(activity.getPackageName(), new Signature(new byte[] {9}))};
        for (PackageInfo other : others) {
            ShadowArchiveParser.archive = other;
            download("/update.apk");
            assertFalse(apk.exists());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void failedDownloadDismissesTheDialog() throws Exception {
        // The server answers 404 for a path with no bytes set; the dialog must still close and no
        // installer start.
        download("/missing.apk");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
