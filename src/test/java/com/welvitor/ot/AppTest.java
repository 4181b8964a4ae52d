/*
 * Checks the app's update flow under Robolectric using the AppStart helpers and a local HttpServer
 * from UpdateServer. Launch-based tests start that server for one release, point update.server at
 * it, launch AppSplash with four fixed extras and wait for a toast, dialog or started activity,
 * then check which one appeared. Other tests call AppSplash, UpdateCallback and MainActivity
 * directly: the version comparison, the empty-hash case, the callback's failure path and
 * MainActivity's warnings. server holds whatever launch started, and stopServer frees its port
 * after each test.
 */
package com.welvitor.ot;

import static com.welvitor.ot.AppStart.app;
import static com.welvitor.ot.AppStart.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Stays null in tests that never call launch, so stopServer skips it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Launches the app against the stand-in serving this release, with the four extras, until it answers.
    private AppSplash launch(String version, String apk) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; the tests pass
        // the app's own code path as a matching APK and pom.xml as one whose hash differs.
        server = UpdateServer.start(0, version, "fix", apk);
        // System properties are global to the JVM, so this value stays until a later test
        // overwrites it.
        System.setProperty("update.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The launcher activity must be AppSplash or this cast throws ClassCastException.
        AppSplash splash = (AppSplash) AppStart.launch(extras());
        runUntil(AppStart::answered);
        return splash;
    }

    private static Intent extras() {
        // These values are checked again in MainActivity's extras and in the query of its start
        // page.
        return new Intent().putExtra("userMsisdn", "138").putExtra("verifyCode", "v1")
                .putExtra("randCode", "r2").putExtra("opType", "login");
    }

    private static Intent nextStarted() {
        // getNext removes the intent from the queue, so a second call gives the next one or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void upToDateOpensMainActivityWithTheExtras() throws Exception {
        // 1.0.0 is the version needsUpdate treats as current, and the app's own code path is the
        // matching APK, so MainActivity is expected directly.
        launch("1.0.0", app().getPackageCodePath());
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        for (String name : AppStart.EXTRAS) {
            assertEquals(extras().getStringExtra(name), main.getStringExtra(name));
        }
    }

    @Test
    public void otherApkHashAsksToReinstall() throws Exception {
        // Same version with a differing hash: a toast is expected, with nothing started and the
        // splash left open.
        AppSplash splash = launch("1.0.0", "pom.xml");
        assertEquals("\u5E94\u7528\u6821\u9A8C\u4E0D\u901A\u8FC7\uFF0C\u8BF7\u91CD\u65B0\u5B89\u88C5\uFF01", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        // With a newer version the dialog is expected to show the version and the log text sent by
        // the server.
        launch("1.0.1", "pom.xml");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请升级APP至版本1.0.1", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString());
        assertEquals("更新内容：\nfix", ((TextView) dialog.findViewById(R.id.updateLog)).getText().toString());
    }

    @Test
    public void updateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // Storage must read as mounted before the click; the next test shows that removed storage
        // gives a toast instead of a download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSplash splash = launch("1.0.1", "pom.xml");
        ShadowDialog.getLatestDialog().findViewById(R.id.update_btn).performClick();
        // The download runs off the main thread, so the looper is run until the installer intent
        // is queued.
        runUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = nextStarted();
        File apk = new File(Environment.getExternalStorageDirectory(), "app_update.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // Comparing the bytes proves the whole body was written to the file.
        assertArrayEquals(Files.readAllBytes(Paths.get("pom.xml")), Files.readAllBytes(apk.toPath()));
        // The progress dialog's maximum is expected to equal the downloaded size, and the dialog
        // to be closed once done.
        assertEquals(apk.length(), splash.progressDialog.getMax());
        assertFalse(splash.progressDialog.isShowing());
    }

    @Test
    public void updateWithoutStorageOrServerTellsWhy() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppSplash splash = launch("1.0.1", "pom.xml");
        View update = ShadowDialog.getLatestDialog().findViewById(R.id.update_btn);
        update.performClick();
        // With storage removed the toast appears during the click itself, so no looping is needed.
        assertEquals("SD\u5361\u4E0D\u53EF\u7528\uFF0C\u8BF7\u63D2\u5165SD\u5361", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The dialog and its button stay usable, but with the server stopped the second download
        // cannot connect.
        server.stop(0);
        update.performClick();
        // The progress dialog is expected to close on failure too, which marks the end of the
        // attempt.
        runUntil(() -> !splash.progressDialog.isShowing());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void detailsOpenTheDownloadPage() throws Exception {
        launch("1.0.1", "pom.xml");
        // A click on cancel_btn is expected to queue UpdateVersionActivity, which is then built by
        // hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        UpdateVersionActivity page = (UpdateVersionActivity) AppStart.start(nextStarted());
        WebView webView = page.findViewById(R.id.webView);
        // The server builds downloadPage from the request's Host header, so it carries the same
        // port.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/nms/app/release.html";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void serverDownTellsAndOpensMainActivity() throws Exception {
        // Nothing is expected to listen on port 1, so the request fails; no server is started
        // here.
        System.setProperty("update.server", "http://127.0.0.1:1/");
        AppStart.launch(new Intent());
        runUntil(AppStart::answered);
        assertEquals("\u8BF7\u6C42\u7248\u672C\u53F7\u5931\u8D25", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void answersWithAnotherResultCodeOrWithoutAVersionTellAndOpenMainActivity() throws Exception {
        // Two failure answers: a resultCode other than 1000, and 1000 with an empty release
        // object.
        for (String answer : new String[] {"{\"resultCode\":\"1002\"}", "{\"resultCode\":\"1000\",\"resultData\":[{}]}"}) {
            ShadowToast.reset();
            // The activity is built but not created, so no launch or version check runs; callback
            // is called with an empty first argument and a null third.
            new UpdateCallback(Robolectric.buildActivity(AppSplash.class).get()).callback("", new JSONObject(answer), null);
            // Passing answer as the message makes a failure name the JSON that caused it.
            assertEquals(answer, "\u66F4\u65B0\u7248\u672C\u5931\u8D25", ShadowToast.getTextOfLatestToast());
            assertEquals(answer, MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void needsUpdateComparesPartByPart() {
        AppSplash splash = Robolectric.buildActivity(AppSplash.class).get();
        // The inner UpdateInfo is bound to this splash and set by hand, since no server answer
        // fills it here.
        splash.updateInfo = splash.new UpdateInfo();
        // Each case raises one part of 1.0.0 by one, or equals or lowers it; all three raises must
        // count as newer.
        String[][] cases = {{"2.0.0", "true"}, {"1.1.0", "true"}, {"1.0.1", "true"}, {"1.0.0", "false"},
                {"0.9.9", "false"}};
        for (String[] c : cases) {
            splash.updateInfo.setVersionCode(c[0]);
            assertEquals(c[0], Boolean.parseBoolean(c[1]), splash.needsUpdate());
        }
    }

    @Test
    public void emptyHashCodePasses() {
        AppSplash splash = Robolectric.buildActivity(AppSplash.class).get();
        splash.updateInfo = splash.new UpdateInfo();
        // An empty hashCode is expected to pass the check.
        splash.updateInfo.setHashCode("");
        assertTrue(splash.verifyApkHash());
    }

    @Test
    public void mainActivityLoadsTheStartPageAndWarns() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, extras()).setup();
        // The extras appear as the query, in the order userMsisdn, verifyCode, randCode, opType.
        assertEquals("https://localhost/index.html?userMsisdn=138&verifyCode=v1&randCode=r2&opType=login",
                AppStart.webUrl(controller.get()));

        app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // Broadcasts are delivered on the main looper, so it is idled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您可能正在进行敏感操作，请防止泄漏个人信息！", ShadowToast.getTextOfLatestToast());
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("屏幕正在锁定！", ShadowToast.getTextOfLatestToast());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("other.app", "other.app.Main");
        // Another app's activity is put on top of the task list before pause, which is when the
        // switch warning is expected.
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        controller.pause();
        assertEquals("您当前应用正在切换，请谨慎输入敏感内容", ShadowToast.getTextOfLatestToast());

        // Clearing the earlier toast first gives the final null check its meaning: after destroy,
        // a screen-off broadcast must show nothing.
        ShadowToast.reset();
        controller.stop().destroy();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void applicationContextIsTheRunningApp() {
        assertTrue(app() instanceof MyApplication);
        // getAppContext must return the same running Application instance.
        assertSame(app(), MyApplication.getAppContext());
    }
}
