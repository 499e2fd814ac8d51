/*
 * Drives UpdateActivity under Robolectric the way a caller would. open() passes an UpdateInfo
 * through UpdateActivity.start, takes the Intent that start launches on the application, and
 * builds the activity from it, so each test sees the info as it travels as an extra. Tests then
 * read the screen through UnityHost.texts and tap buttons found by their text. The download test
 * runs a local HttpServer so that UpdateUtils fetches real bytes on its own thread. awaitStarted
 * then waits for the installer Intent and idles the main looper, so anything posted to the main
 * thread has run before the screen is read.
 */
package app.update.dialog;

import static com.talteno.foodtruck.UnityHost.awaitStarted;
import static com.talteno.foodtruck.UnityHost.find;
import static com.talteno.foodtruck.UnityHost.texts;
import static com.talteno.foodtruck.UnityHost.withText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import app.update.bean.UpdateInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * start is given the Application rather than an activity, so the started Intent is read from
     * the application's shadow. setup() then takes the activity through create and resume until it
     * is visible.
     */
    private ActivityController<UpdateActivity> open(UpdateInfo info) {
        UpdateActivity.start(app, info);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup();
    }

    /**
     * Only the name and message are set. apkUrl, webUrl, downloadTarget and the tips stay null, so
     * each test sets just the fields whose path it checks.
     */
    private static UpdateInfo info() {
        UpdateInfo info = new UpdateInfo();
        info.setAppName("Food Truck");
        info.setMessage("New trucks");
        return info;
    }

    @Test
    public void promptShowsTitleMessageAndButtons() {
        Activity activity = open(info()).get();
        // texts() lists the shown, non-empty TextViews in layout order: title, message, then the
        // 取消 and 更新 buttons.
        assertEquals(Arrays.asList("更新游戏", "New trucks", "取消", "更新"), texts(activity.getWindow().getDecorView()));
    }

    @Test
    public void withoutInfoTheActivityFinishesAtOnce() {
        // Built with no Intent, so no UpdateInfo reaches the activity, and it is expected to
        // finish during setup.
        assertTrue(Robolectric.buildActivity(UpdateActivity.class).setup().get().isFinishing());
    }

    @Test
    public void cancelFinishes() {
        Activity activity = open(info()).get();
        withText(activity.getWindow().getDecorView(), "取消").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateWithOnlyAWebUrlOpensIt() {
        UpdateInfo info = info();
        // apkUrl is empty and webUrl is padded with spaces. The expected data string is the
        // trimmed URL, so an empty apkUrl must not count as a target and webUrl must be trimmed
        // before use.
        info.setApkUrl("");
        info.setWebUrl("  https://example.com/game  ");
        Activity activity = open(info).get();
        withText(activity.getWindow().getDecorView(), "更新").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/game", intent.getDataString());
        // The flags are compared with equals, so NEW_TASK must be the only flag on the browser
        // Intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void updateDownloadsTheApkShowsProgressAndOpensTheInstaller() throws Exception {
        // The server sends a Content-Length of 5000, so onProgress receives a total of 5000. Both
        // the bar's max and its final progress are expected to be 5000.
        byte[] apk = new byte[5000];
        Arrays.fill(apk, (byte) 7);
        // Port 0 asks the system for any free port; the chosen one is read back when the target
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/game.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            UpdateInfo info = info();
            info.setDownloadTarget("http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk");
            // The %s in the tips is filled with the app name, which gives the second expected text
            // after the download.
            info.setDownloadTips("%s: install it, then come back");
            ActivityController<UpdateActivity> controller = open(info);
            View screen = controller.get().getWindow().getDecorView();
            withText(screen, "更新").performClick();
            // UpdateUtils downloads on its own thread, so the test polls for up to 5 seconds for
            // the installer Intent instead of expecting it at once.
            Intent installer = awaitStarted(app, 5);

            ProgressBar bar = find(screen, ProgressBar.class).get(0);
            assertTrue(bar.isShown());
            assertEquals(5000, bar.getMax());
            assertEquals(5000, bar.getProgress());
            assertEquals(Arrays.asList("下载中...请勿退出当前页面", "Food Truck: install it, then come back"), texts(screen));

            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            // The Uri must be a content Uri whose authority is the package name plus
            // .fileprovider, as UpdateUtils builds it through FileProvider.
            assertEquals("content", installer.getData().getScheme());
            assertEquals("com.talteno.foodtruck.fileprovider", installer.getData().getAuthority());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The Uri's last path segment is taken as the file's name in the external cache dir,
            // where UpdateUtils writes the download. Comparing the bytes checks that the buffer
            // loop copied the whole body.
            File saved = new File(app.getExternalCacheDir(), installer.getData().getLastPathSegment());
            assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

            // The activity stays open while the installer is in front. A pause followed by a
            // resume stands for the player coming back, and that is expected to finish it.
            assertFalse(controller.get().isFinishing());
            controller.pause().resume();
            assertTrue(controller.get().isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void tipsWithAPlainPercentSignShowAsWritten() {
        UpdateInfo info = info();
        // This text has a % that is not the %s format, yet the expected screen shows it unchanged,
        // so the tips must appear as written when formatting cannot apply.
        info.setDownloadTips("Install at 100% to update");
        View screen = open(info).get().getWindow().getDecorView();
        // onProgress is called directly on the dialog view with total 10 and done 5, with no
        // download, to put the screen into its downloading state. The idle that follows runs
        // anything posted to the main thread.
        find(screen, UpdateDialogView.class).get(0).onProgress(10, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("下载中...请勿退出当前页面", "Install at 100% to update"), texts(screen));
    }

    @Test
    public void updateWithAnEmptyTargetLeavesTheDialog() throws Exception {
        UpdateInfo info = info();
        // With an empty downloadTarget, the prompt must stay as it was, no activity may be
        // started, and a pause and resume must not finish the activity.
        info.setDownloadTarget("");
        ActivityController<UpdateActivity> controller = open(info);
        withText(controller.get().getWindow().getDecorView(), "更新").performClick();
        // The sleep gives any background download thread time to end before the looper is idled
        // and the screen is read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("更新游戏", "New trucks", "取消", "更新"), texts(controller.get().getWindow().getDecorView()));
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.pause().resume();
        assertFalse(controller.get().isFinishing());
    }
}
