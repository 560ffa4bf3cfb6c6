/*
 * Runs whole downloads from the home screen against a local HTTP server, started by VideoPages
 * over video files written here. It then checks what lands in the FbVideoDownloader folder on
 * external storage. Each test gets a new server and a freshly built home, and the server is
 * stopped afterwards. Downloads finish on other threads, so waitFor polls and drains the main
 * looper until a condition holds. The tests cover the HD pick, paste, the clipboard offer and the
 * settings switch that silences it, failure toasts, early teardown, and the storage permission
 * prompt.
 */
package com.easy.awesomelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.Switch;

import com.brinelor.facebookvideodownloader.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import videopages.VideoPages;

/** Downloads through home's Download page against the video page stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The two contents differ, so comparing the saved bytes shows which of the two files was
     * downloaded.
     */
    private static final byte[] SD = {1, 2, 3, 4, 5};
    private static final byte[] HD = {9, 8, 7, 6, 5, 4, 3, 2, 1};

    private HttpServer server;
    private String site;
    private ActivityController<home> controller;
    private home activity;
    private EditText box;
    private final File downloads = new File(Environment.getExternalStorageDirectory(), "FbVideoDownloader");

    @Before
    public void start() throws Exception {
        File videos = Files.createTempDirectory("videos").toFile();
        Files.write(new File(videos, "clip.mp4").toPath(), SD);
        // short.webm is the one file with a non-mp4 extension, which the clipboard test expects to
        // carry through to the saved name.
        Files.write(new File(videos, "clip_hd.mp4").toPath(), HD);
        Files.write(new File(videos, "short.webm").toPath(), SD);
        // Port 0 is passed in, so site is built from the port the server reports after binding.
        server = VideoPages.start(0, videos);
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both storage permissions are granted up front so downloads write without a prompt; the
        // permission test revokes write itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        openHome();
    }

    private void openHome() {
        // setup drives create, start and resume, and idling then runs what home posted while
        // starting, before the URL box is looked up.
        controller = Robolectric.buildActivity(home.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        box = activity.findViewById(R.id.url);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Polls at most 200 times at 50 ms each, about ten seconds. Each round idles the main looper
     * so results posted from background threads are delivered. The final assert fails the test if
     * the condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private File onlyDownload() {
        // listFiles returns null when the folder does not exist, so this also fails if nothing was
        // ever saved.
        File[] files = downloads.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private void download(String link) {
        box.setText(link);
        activity.findViewById(R.id.download).performClick();
    }

    private void assertToast(int message) throws InterruptedException {
        waitFor(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void downloadsTheHdVideoAndListsItWhereItOpensAndShares() throws Exception {
        // The clip page offers both sources, and the saved bytes below equal HD, so the HD source
        // is taken over the SD one.
        download(site + "/stub/videos/clip/");
        ViewPager pager = activity.findViewById(R.id.app);
        // Home turns to History, index 1, once the download completes, so waiting on that marks
        // the end of the download.
        waitFor(() -> pager.getCurrentItem() == 1);

        File saved = onlyDownload();
        // The saved name is digits plus the extension, not the server's file name.
        assertTrue(saved.getName().matches("\\d+\\.mp4"));
        assertArrayEquals(HD, Files.readAllBytes(saved.toPath()));
        // A finished download empties the URL box.
        assertEquals("", box.getText().toString());

        // Gives the History page a second of looper time to pick up the new file before its list
        // is laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView list = activity.findViewById(R.id.data);
        list.measure(480, 800);
        list.layout(0, 0, 480, 800);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals(1, list.getAdapter().getItemCount());

        row.itemView.findViewById(R.id.videoName).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("video/mp4", open.getType());
        assertEquals("content", open.getData().getScheme());
        // Saved files are exposed through the com.easy.link.provider content authority, and the
        // link ends with the saved file's name.
        assertEquals("com.easy.link.provider", open.getData().getAuthority());
        assertTrue(open.getDataString().endsWith("/" + saved.getName()));
        assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        row.itemView.findViewById(R.id.share).performClick();
        // This chooser is read from the application's shadow rather than the activity's, so it is
        // started through the application context.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share intent itself rides inside the chooser as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("com.easy.link.provider", stream.getAuthority());
    }

    @Test
    public void pasteFillsTheBoxFromTheClipboard() {
        // With nothing on the clipboard, paste leaves the box as it was.
        box.setText("kept");
        activity.findViewById(R.id.paste).performClick();
        assertEquals("kept", box.getText().toString());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Plain text replaces the box's contents even when it is not a link.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "some text"));
        activity.findViewById(R.id.paste).performClick();
        assertEquals("some text", box.getText().toString());
    }

    @Test
    public void aCopiedLinkIsOfferedAndYesDownloadsIt() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Neither plain text that is no link nor a raw content URI makes home offer a download.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "not a link"));
        shadowOf(Looper.getMainLooper()).idle();
        clipboard.setPrimaryClip(ClipData.newRawUri("", Uri.parse("content://media/1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // Each clipboard change is idled so home's clipboard listener runs before the dialog
        // check.
        clipboard.setPrimaryClip(ClipData.newPlainText("", site + "/stub/videos/short/"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits on the folder itself, checking it exists first, since it may be created only by
        // the download.
        waitFor(() -> downloads.isDirectory() && downloads.listFiles().length == 1);
        assertTrue(onlyDownload().getName().endsWith(".webm"));
    }

    @Test
    public void nothingIsAskedOnceTheSettingsSwitchIsOff() {
        // Home is paused while Settings turns the switch off, then resumed, as when a user visits
        // Settings and comes back; the copied link then raises no dialog.
        controller.pause();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.<Switch>findViewById(R.id.auto_download_switch).setChecked(false);
        controller.resume();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", site + "/stub/videos/short/"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPageWithoutVideoAnUnreachableLinkAndAnEmptyBoxAreRefused() throws Exception {
        // The site root has no video source in it, which ends in the failed-download toast.
        download(site + "/");
        assertToast(R.string.failed_download);

        // The next failure shows the same text, so the old toast is cleared to stop the second
        // wait passing at once.
        ShadowToast.reset();
        // Nothing is expected to listen on port 1 locally, so the connection itself fails.
        download("http://127.0.0.1:1/stub/videos/clip/");
        assertToast(R.string.failed_download);

        // An empty box gets its own no_url message, and none of the three attempts leaves a file
        // behind.
        download("");
        assertToast(R.string.no_url);
        assertTrue(!downloads.exists() || downloads.listFiles().length == 0);

        // A video that breaks off part way: told, nothing kept, the link stays to try again.
        server.createContext("/cut/", exchange -> {
            // The /cut/ path itself returns a page whose sd_src names /cut/v.mp4; any deeper path
            // under it is the video.
            boolean page = exchange.getRequestURI().getPath().equals("/cut/");
            // Length 0 in sendResponseHeaders means a chunked body with no declared length, so the
            // client learns the body is short only when the stream breaks.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(page ? ("sd_src:\"" + site + "/cut/v.mp4\"").getBytes() : SD);
            exchange.getResponseBody().flush();
            if (!page) {
                // Throwing after the bytes are flushed, without closing the exchange, cuts the
                // video off part way.
                throw new IOException("cut off");
            }
            exchange.close();
        });
        download(site + "/cut/");
        assertToast(R.string.error_download);
        assertEquals(0, downloads.listFiles().length);
        assertEquals(site + "/cut/", box.getText().toString());
        // Page 0 is Download here, so the pager never moved to History.
        assertEquals(0, activity.<ViewPager>findViewById(R.id.app).getCurrentItem());

        // A plain file sits where the download location's parent folder would be, so making the
        // folders under it fails.
        File notAFolder = new File(Environment.getExternalStorageDirectory(), "file");
        assertTrue(notAFolder.createNewFile());
        // commit writes at once, and home is rebuilt so the new screen starts with this
        // download_location.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("download_location", notAFolder + "/videos/").commit();
        openHome();
        download(site + "/stub/videos/clip/");
        assertToast(R.string.error_download);
    }

    @Test
    public void leavingHomeEarlyCrashesNothingAndStopsWatchingTheClipboard() {
        // Background tasks are queued in this list instead of run, so the test chooses when each
        // one runs relative to the screen's lifecycle.
        List<Runnable> work = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        download(site + "/stub/videos/clip/");
        // Runs the first queued task, then tears home down before its result is handed to the main
        // thread.
        work.remove(0).run();
        controller.pause().stop().destroy();
        // A second of main-looper time delivers any pending result to the destroyed screen; the
        // test passes if nothing crashes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", site + "/stub/videos/short/"));
        shadowOf(Looper.getMainLooper()).idle();
        // No screen is started for a link copied after destroy, which shows the clipboard listener
        // was removed.
        assertNull(shadowOf(activity).getNextStartedActivity());

        openHome();
        download(site + "/stub/videos/clip/");
        // The first task and its main-thread result run, which queues a second task; that one runs
        // fully before home is destroyed, and a file is then found.
        work.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        work.remove(0).run();
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, downloads.listFiles().length);
    }

    @Test
    public void storageIsAskedForAndARefusalIsToldThenAGrantDownloads() throws Exception {
        // Write permission is revoked, so pressing Download asks for it instead of downloading.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        download(site + "/stub/videos/clip/");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // The result callback is called by hand with a denial, as the system would after the user
        // refuses.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.allow_permission_alert_write);

        // Android takes one request a time per screen; the next one here comes from a new screen.
        openHome();
        download(site + "/stub/videos/clip/");
        asked = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted first, so the system's state agrees with the granted result
        // passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> downloads.isDirectory() && downloads.listFiles().length == 1);
    }
}
