/*
 * Launches the main activity under Robolectric, lets its startup work run, and prints what
 * resulted: the loaded URL, the web view's settings, the four JavaScript interfaces, the stored
 * preferences, the property-update log and any alert dialog. When props_url is set, stored
 * properties are first seeded through MainActivityTest.start. Otherwise the activity is built with
 * whatever state it has. It asserts nothing.
 */
package cn.drariro.xh;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app the way Android does, under Robolectric, and prints what it did.
 * Not part of the default test run: README has the command. -Dprops_url=URL points
 * the app's remote properties at a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        String propsUrl = System.getProperty("props_url");
        MainActivity activity = propsUrl != null ? MainActivityTest.start(2, propsUrl)
                : Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper is drained, the thread sleeps two seconds so background work can post
        // its results, and the looper is drained again to run what was posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();

        // getView gives the android WebView inside activity.webView. Its shadow exposes the last
        // loaded URL and the registered interfaces.
        ShadowWebView web = shadowOf((android.webkit.WebView) activity.webView.getView());
        System.out.println("started:    " + activity.getComponentName().flattenToShortString()
                + " " + activity.getVersionNameCode());
        System.out.println("loaded URL: " + web.getLastLoadedUrl());
        System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());
        System.out.println("javascript: " + activity.webView.getSettings().getJavaScriptEnabled());
        for (String name : new String[] {"yyNative", "tzbNative", "yyWXBridge", "tzbWXBridge"}) {
            System.out.println("interface:  " + name + " -> " + web.getJavascriptInterface(name).getClass().getName());
        }
        System.out.println("properties: " + activity.getSharedPreferences(AppProperties.PREFS_NAME, 0).getAll());
        // Prints each "UpdateProps" log entry with its throwable, which shows whether fetching the
        // properties succeeded.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("UpdateProps")) {
            System.out.println("props:      " + log.msg + " " + log.throwable);
        }
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog:     " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        // the update dialog's worker looper (MainActivity.queryUpdateApp)
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers whose thread class is nested in MainActivity are quit so that thread's loop
            // ends with the run.
            if (looper.getThread().getClass().getEnclosingClass() == MainActivity.class) {
                looper.quit();
            }
        }
    }
}
