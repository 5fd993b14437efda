/*
 * Starts the main activity under Robolectric and checks what its web view is given: the root URL,
 * JavaScript, a user-agent suffix and four named JavaScript interfaces. A second test starts with
 * nothing stored and finds in the property-update log that the first fetch used an HTTPS URL.
 * start seeds the stored properties and is shared with AppLauncher and PageTest.
 */
package cn.drariro.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as after an earlier run that stored props_ver and props_url */
    static MainActivity start(int propsVer, String propsUrl) {
        Bundle props = new Bundle();
        props.putInt("props_ver", propsVer);
        props.putString("props_url", propsUrl);
        // The properties are saved in the application's storage before the activity is built, so
        // the activity can read them during setup, which takes it through create, start and
        // resume.
        AppProperties.saveProperties(RuntimeEnvironment.getApplication(), props);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsRootUrlWithBridges() throws Exception {
        // props_url on a closed local port: the start's property check fails quietly
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // Port 0 binds a free port. Closing the socket leaves a port where nothing listens, so a
        // request to it fails quickly.
        closed.close();
        MainActivity activity = start(2, "http://127.0.0.1:" + closed.getLocalPort() + "/props.json");
        // Runs the work posted to the main thread during startup before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView web = shadowOf((android.webkit.WebView) activity.webView.getView());
        assertEquals("http://xh.game.example/?qd=taptap&chl=android", web.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" YYBrowser/1.0 XHClient/1.0(1)"));
        for (String name : new String[] {"yyNative", "tzbNative", "yyWXBridge", "tzbWXBridge"}) {
            assertNotNull(name, web.getJavascriptInterface(name));
        }
        // The yyWXBridge interface must be the WXInstBridge singleton itself.
        assertEquals(WXInstBridge.getInstance(), web.getJavascriptInterface("yyWXBridge"));
    }

    @Test
    public void firstStartFetchesPropsOverHttps() throws Exception {
        // No properties are saved first, so the activity falls back to its defaults.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the background fetch has finished, so its log entry exists before the check.
        PropsUpdateTest.await(() -> !PropsUpdateTest.fetching());
        // (the default host does not resolve here: the failure's log names the URL)
        assertTrue(ShadowLog.getLogsForTag("UpdateProps").get(0).msg.contains("[https://res.app.example/"));
    }
}
