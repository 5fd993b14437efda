/*
 * Checks, under Robolectric, how MainActivity fetches a props JSON over HTTP, stores newer
 * properties with their JSON types, reloads the root URL, and offers an app update that is
 * downloaded through DownloadManager and then handed to the package installer. Each test writes
 * JSON into the served folder with serve, launches the activity with start, then blocks in await
 * until the fetch threads have ended or an update dialog is up. Fetch threads and their loopers
 * are recognised by their class being nested in MainActivity; click syncs with those loopers, and
 * stop quits them before stopping the server.
 */
package cn.drariro.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import game.GameServer;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Remote properties and the app update, the props JSON served by the game's web server stand-in */
@RunWith(RobolectricTestRunner.class)
public class PropsUpdateTest {

    /**
     * MIME type that both the download request and the install intent must carry; the installer's
     * intent filter below is registered for it so the install intent can resolve.
     */
    static final String APK = "application/vnd.android.package-archive";

    /**
     * A fresh folder per test; its root is what the server serves, so a file written by serve is
     * reachable at server.url(name).
     */
    @Rule
    public TemporaryFolder site = new TemporaryFolder();
    GameServer server;
    MainActivity activity;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the bound port back, so no test
        // hard-codes one.
        server = new GameServer(site.getRoot(), 0);
    }

    @After
    public void stop() {
        // Worker loopers are quit first so the threads holding update dialogs end with the test
        // instead of running on into the next one.
        for (Looper l : workers()) {
            l.quit();
        }
        server.stop();
    }

    void serve(String name, String json) throws Exception {
        // Single quotes become double quotes so test literals need no escaping: "{'n':7}" is
        // written as {"n":7}, in UTF-8, replacing any file of that name.
        Files.write(new File(site.getRoot(), name).toPath(), json.replace('\'', '"').getBytes("utf-8"));
    }

    /** Starts the app with props_ver and props_url (the stand-in's file) stored */
    void start(int propsVer, String name) throws Exception {
        activity = MainActivityTest.start(propsVer, server.url(name));
    }

    Map<String, ?> stored() {
        // All entries of the app's preferences file, with the types they were stored as; tests
        // check both values and the entry count.
        return activity.getSharedPreferences(AppProperties.PREFS_NAME, Context.MODE_PRIVATE).getAll();
    }

    /** Waits (at most 10 s) for the condition, then runs the main looper's due work */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms; the assert fails once the condition has been false 500 times, about
        // 10 s. Idling the main looper afterwards runs whatever the finished work posted there
        // before the caller asserts.
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The props fetch threads (MainActivity.checkUpdateProps) still alive */
    static boolean fetching() {
        // A live thread counts only if its own class is declared inside MainActivity, such as an
        // anonymous Thread subclass; this tells the fetches apart from Robolectric's and JUnit's
        // threads.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getEnclosingClass() == MainActivity.class && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** The loopers of queryUpdateApp's fetch threads (they hold the update dialogs) */
    static java.util.List<Looper> workers() {
        java.util.List<Looper> list = new java.util.ArrayList<Looper>();
        // The same nesting test, applied to the thread behind each looper Robolectric knows of,
        // picks out the fetch threads that run a Looper.
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l.getThread().getClass().getEnclosingClass() == MainActivity.class) {
                list.add(l);
            }
        }
        return list;
    }

    /** Clicks a button of the update dialog and waits for its worker looper to run the click */
    static void click(AlertDialog dialog, int which) throws Exception {
        // A looper runs its messages in order, so once the posted countdown has run, anything
        // queued before it, the click's work included, has run too. A false from post means that
        // looper is quitting and it is skipped; a looper silent for 10 s fails the test.
        dialog.getButton(which).performClick();
        for (Looper l : workers()) {
            CountDownLatch ran = new CountDownLatch(1);
            if (new Handler(l).post(ran::countDown)) {
                assertTrue(ran.await(10, TimeUnit.SECONDS));
            }
        }
        // Then drains the main looper's due work so the caller sees the click's effects there as
        // well.
        ShadowLooper.idleMainLooper();
    }

    static AlertDialog dialog() {
        // Latest AlertDialog of this test, or null if none; tests compare identities to tell a new
        // dialog from an old one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerPropsStoredTypedRootReloadedNewPropsUrlFetched() throws Exception {
        // props.json (ver 3, newer than the stored 2) names next.json as props_url, so a second
        // fetch follows; next.json (ver 4) changes only s. The expected store merges both:
        // props_ver 4, s "two", the rest from props.json.
        serve("props.json", "{'props_ver':3,'root_url':'http://s2.game.example/','props_url':'"
                + server.url("next.json") + "','n':7,'big':12345678901,'f':1.5,'b':true,'s':'one'}");
        serve("next.json", "{'props_ver':4,'s':'two'}");
        start(2, "props.json");
        await(() -> !fetching());

        Map<String, ?> p = stored();
        // 4 rather than 3 proves next.json was fetched and stored after props.json.
        assertEquals(4, p.get("props_ver"));
        // Typed storage: 7 fits an int, 12345678901 is past Integer.MAX_VALUE (2147483647) so it
        // stays a long, 1.5 is kept as a float and true as a boolean.
        assertEquals(7, p.get("n"));
        assertEquals(12345678901L, p.get("big"));
        assertEquals(1.5f, p.get("f"));
        assertEquals(true, p.get("b"));
        assertEquals("two", p.get("s"));
        // props_url is stored like any other property, now pointing at next.json.
        assertEquals(server.url("next.json"), p.get("props_url"));
        // The new root_url is loaded with the channel query appended.
        assertEquals("http://s2.game.example/?qd=taptap&chl=android",
                shadowOf((android.webkit.WebView) activity.webView.getView()).getLastLoadedUrl());
        // These props carry no ver or pkg_url, and no update dialog appears.
        assertNull(dialog());
    }

    @Test
    public void propsNotNewerOrBadChangeNothing() throws Exception {
        // Same props_ver as stored (3 and 3): not newer, so root_url is neither stored nor loaded
        // and the default root stays in the WebView.
        serve("props.json", "{'props_ver':3,'root_url':'http://s2.game.example/'}");
        start(3, "props.json");
        await(() -> !fetching());
        // Only the two entries that start stored remain, props_ver and props_url.
        assertEquals(2, stored().size());
        assertEquals("http://xh.game.example/?qd=taptap&chl=android",
                shadowOf((android.webkit.WebView) activity.webView.getView()).getLastLoadedUrl());

        serve("bad.json", "{'props_ver':5,");
        // Points props_url at a truncated JSON with a higher version; parsing fails before
        // anything is stored.
        Bundle props = new Bundle();
        props.putString("props_url", server.url("bad.json"));
        AppProperties.saveProperties(activity, props);
        // Cleared so that get(0) below is this fetch's log entry.
        ShadowLog.clear();
        activity.checkUpdateProps();
        await(() -> !fetching());
        assertEquals(3, stored().get("props_ver"));
        // Still two entries: saveProperties replaced props_url rather than adding a key.
        assertEquals(2, stored().size());
        ShadowLog.LogItem log = ShadowLog.getLogsForTag("UpdateProps").get(0);
        // The failure is logged under tag UpdateProps with the failing URL in the message and the
        // JSONException attached.
        assertTrue(log.msg.contains("bad.json"));
        assertTrue(log.throwable instanceof JSONException);
        assertNull(dialog());
    }

    @Test
    public void updateDownloadsThenInstalls() throws Exception {
        // ver 2 with ver_name 1.1 and a pkg_url makes these props an update offer; the dialog
        // names the current 1.0 and the new 1.1.
        serve("props.json", "{'props_ver':3,'ver':2,'ver_name':'1.1','pkg_url':'" + server.url("xh-1.1.apk") + "'}");
        start(2, "props.json");
        await(() -> dialog() != null);
        assertEquals("当前版本 1.0，最新版本 1.1，是否现在更新？", shadowOf(dialog()).getMessage().toString());

        // Granted before the click, so the positive button goes straight to the download;
        // refusedPermissionToastsNeverStopsAsking covers the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = shadowOf(dm);
        // One request: the pkg_url, saved in the app's external apks folder under the URL's last
        // path segment, with title and description ending in the ver_name and the package MIME
        // type.
        assertEquals(1, sdm.getRequestCount());
        DownloadManager.Request request = sdm.getRequest(0);
        assertEquals(server.url("xh-1.1.apk"), shadowOf(request).getUri().toString());
        assertEquals(new File(activity.getExternalFilesDir("apks"), "xh-1.1.apk").getPath(),
                shadowOf(request).getDestination().getPath());
        assertEquals("仙侠 1.1", shadowOf(request).getTitle());
        assertEquals("正在下载仙侠 1.1 安装包", shadowOf(request).getDescription());
        assertEquals(APK, shadowOf(request).getMimeType());

        // (Robolectric's download cursor gives the sizes only through getLong: the dialog's progress stays 0)
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // the system's package installer
        PackageManager pm = activity.getPackageManager();
        // Registering an activity that takes ACTION_VIEW of the package MIME type gives the
        // install intent somewhere to resolve.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(pm).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(APK);
        shadowOf(pm).addIntentFilterForActivity(installer, filter);

        // Marks the enqueued download successful before the completion broadcasts are sent.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 7 isn't this download's id, so the broadcast is ignored: nothing is started and the
        // progress dialog stays up.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(progress.isShowing());

        // Id 0 is the id this first enqueued request was given, as the install URI ending in /0
        // shows; this broadcast triggers the install.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // The install intent opens the download's content URI, not the file path, typed as a
        // package.
        assertEquals("content://downloads/all_downloads/0", install.getDataString());
        // the download's receiver and progress observer are released once it completes
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertTrue(shadowOf(activity.getContentResolver()).getContentObservers(UpdateManager.CONTENT_URI).isEmpty());
    }

    @Test
    public void progressClosesItsCursor() throws Exception {
        // props.json is never written in this test, so the fetch finds nothing; the activity
        // serves only as a Context.
        start(3, "props.json");
        final MatrixCursor cursor = new MatrixCursor(new String[] {
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        // One row: 1000 bytes in total, 250 downloaded so far.
        cursor.addRow(new Object[] {1000, 250});
        UpdateManager updater = new UpdateManager(activity, "1.1", server.url("xh-1.1.apk"));
        // Subclassed so query hands back this cursor, which the observer then reads the progress
        // from.
        updater.manager = new DownloadManager(activity) {
            public Cursor query(DownloadManager.Query query) { return cursor; }
        };
        updater.progressDialog = new ProgressDialog(activity);
        // onChange is called directly on the test thread, with a null Handler; it sets the
        // progress from the row and must close the cursor.
        updater.new DownloadChangeObserver(null).onChange(false);
        // The progress equals the downloaded column, 250.
        assertEquals(250, updater.progressDialog.getProgress());
        assertTrue(cursor.isClosed());
    }

    @Test
    public void refusedPermissionToastsNeverStopsAsking() throws Exception {
        // Same update offer as updateDownloadsThenInstalls, but storage permission is never
        // granted.
        serve("props.json", "{'props_ver':3,'ver':2,'ver_name':'1.1','pkg_url':'" + server.url("xh-1.1.apk") + "'}");
        start(2, "props.json");
        await(() -> dialog() != null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Without the permission, the positive button asks for WRITE_EXTERNAL_STORAGE with the
        // activity's own request code.
        assertEquals(MainActivity.WRITE_EXTERNAL_STORAGE_REQUESTCODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denying it shows a toast and enqueues no download.
        activity.onRequestPermissionsResult(MainActivity.WRITE_EXTERNAL_STORAGE_REQUESTCODE,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("没有存储权限，无法下载更新。", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        // asked again on the next check; Never stores ignore_ver
        AlertDialog first = dialog();
        // A new check offers the same ver again; await compares identity so it waits for the new
        // dialog rather than seeing first.
        activity.checkUpdateProps();
        await(() -> dialog() != first);
        // The neutral button stores the offered ver, 2, as ignore_ver.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, stored().get("ignore_ver"));
        // The dialog threads keep looping and so stay alive; fetching() would then never turn
        // false, so they are quit before the next wait.
        for (Looper l : workers()) {
            l.quit();
        }
        AlertDialog never = dialog();
        activity.checkUpdateProps();
        await(() -> !fetching());
        // The latest dialog is still never: ver 2 now equals ignore_ver, so this check shows none.
        assertSame(never, dialog());
        assertNotSame(first, never);
    }
}
