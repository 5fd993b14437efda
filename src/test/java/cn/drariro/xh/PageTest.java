package cn.drariro.xh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import game.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The back key, page loading and errors, payment links and the JavaScript bridge */
@RunWith(RobolectricTestRunner.class)
public class PageTest {

    /**
     * The URL the app loads at start, and again on refresh and reload.
     */
    static final String ROOT = "http://xh.game.example/?qd=taptap&chl=android";

    @Rule
    public TemporaryFolder site = new TemporaryFolder();
    GameServer server;
    MainActivity activity;
    WebView view;
    ShadowWebView web;
    WebViewClient client;

    @Before
    public void start() throws Exception {
        // the stand-in serves no props file: the start's check changes nothing
        server = new GameServer(site.getRoot(), 0);
        // Port 0 takes a free port; the stored props_url points the start's check at this server.
        activity = MainActivityTest.start(2, server.url("props-android.json"));
        // Waiting out the check keeps its work from landing in the middle of a test.
        PropsUpdateTest.await(() -> !PropsUpdateTest.fetching());
        view = (WebView) activity.webView.getView();
        web = shadowOf(view);
        client = web.getWebViewClient();
    }

    @After
    public void stop() {
        // Frees the port for the next test.
        server.stop();
    }

    /** Presses the back key and clicks the dialog's button; returns that button's text */
    String back(int which) {
        // The back key opens a dialog with quit, refresh and return buttons.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = dialog.getButton(which).getText().toString();
        dialog.getButton(which).performClick();
        // Runs what the click posted, such as the page load it starts.
        ShadowLooper.idleMainLooper();
        return text;
    }

    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // The request is marked as a main-frame GET, as a top-level page load would be.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /** The page fails to load with a network error */
    void fail(String page, String url) {
        // The page is loaded first so it is the current one when the error arrives.
        activity.webView.loadUrl(page);
        client.onReceivedError(view, request(url), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    @Test
    public void backKeyQuitsReturnsHomeOrSiteRefreshes() throws Exception {
        String home = "http://s1.game.example/game?key=k1&id=9&time=100&s_line=1";
        // a local page: back to the site URL; a home URL needs all four of key=, id=, time=, s_line=1
        client.onPageFinished(view, "http://s1.game.example/game?key=k1&id=9&time=100");
        activity.webView.loadUrl("http://s1.game.example/game?key=k1&id=9&time=100");
        assertEquals("返回首页", back(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("http://www.game.example/", web.getLastLoadedUrl());

        // a non-local page before any home URL: the site URL too
        activity.webView.loadUrl("https://pay.example.com/order");
        assertEquals("返回首页", back(DialogInterface.BUTTON_NEGATIVE));

        // once a local home URL has finished loading, a non-local page returns to it
        client.onPageFinished(view, "http://res.game.example/?key=k1&id=9&time=100&s_line=1");
        client.onPageFinished(view, home);
        // A later home URL does not replace the first one: back still returns to home.
        client.onPageFinished(view, "http://s2.game.example/?key=k2&id=8&time=200&s_line=1");
        activity.webView.loadUrl("https://pay.example.com/order");
        assertEquals("返回游戏", back(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(home, web.getLastLoadedUrl());
        // while a local page keeps the site URL
        assertEquals("返回首页", back(DialogInterface.BUTTON_NEGATIVE));

        // Refresh loads ROOT, and the activity stays open until quit.
        assertEquals("刷新", back(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(ROOT, web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertEquals("退出", back(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressDialogAndErrorPage() throws Exception {
        String page = "http://s1.game.example/game?id=9&n=1";
        client.onPageStarted(view, page, null);
        // The progress dialog appears only 500 ms after a page starts: none at 499 ms, one at 500
        // ms.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        client.onPageFinished(view, page);
        assertFalse(progress.isShowing());

        // a network error of the current local page: error.html with its code, message and URL
        client.onPageStarted(view, page, null);
        fail(page, page);
        // errCode -2 is ERROR_HOST_LOOKUP. The message and URL are form-encoded, with ":" as %3A.
        String error = "file:///android_asset/error.html?errCode=-2&errMsg=net%3A%3AERR_NAME_NOT_RESOLVED&errMore="
                + "http%3A%2F%2Fs1.game.example%2Fgame%3Fid%3D9%26n%3D1";
        assertEquals(error, web.getLastLoadedUrl());
        // The error also cancels the pending dialog, so a second later it is still hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(progress.isShowing());
        // Throws if error.html is missing from the assets.
        activity.getAssets().open("error.html").close();

        // an HTTP status of 400 or more, and the older error callback (API < 23)
        activity.webView.loadUrl(page);
        client.onReceivedHttpError(view, request(page), new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));
        // An HTTP error uses the status as code and its reason as message, with the space encoded
        // as "+".
        assertEquals("file:///android_asset/error.html?errCode=503&errMsg=Service+Unavailable&errMore="
                + "http%3A%2F%2Fs1.game.example%2Fgame%3Fid%3D9%26n%3D1", web.getLastLoadedUrl());
        activity.webView.loadUrl(page);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", page);
        assertEquals(error, web.getLastLoadedUrl());

        // elsewhere nothing is forwarded: a part of the page, res. and main. hosts, other sites
        fail(page, "http://s1.game.example/img/a.png");
        assertEquals(page, web.getLastLoadedUrl());
        for (String other : new String[] {"http://res.game.example/a", "http://main.game.example/", "http://www.example.com/"}) {
            fail(other, other);
            assertEquals(other, web.getLastLoadedUrl());
        }
    }

    @Test
    public void paymentLinksOpenOutside() throws Exception {
        // Payment-scheme links go to the system as ACTION_VIEW intents and return true, so the
        // WebView does not load them.
        String alipay = "alipays://platformapi/startapp?appId=20000067&url=x";
        assertTrue(client.shouldOverrideUrlLoading(view, alipay));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(alipay, intent.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=wx1"));
        assertEquals("weixin://wap/pay?prepayid=wx1", shadowOf(activity).getNextStartedActivity().getDataString());
        // the WebView loads the rest itself
        assertFalse(client.shouldOverrideUrlLoading(view, "http://s1.game.example/pay"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // with no app installed for them: nothing opens, the app goes on
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, alipay));
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=wx1"));
    }

    /**
     * Calls a method of the page's yyNative object the way the WebView does: only @JavascriptInterface ones,
     * on its own thread "JavaBridge"; then runs what the call posted to the main thread
     */
    Object js(String name) throws Exception {
        final Object bridge = web.getJavascriptInterface("yyNative");
        final Method m = bridge.getClass().getMethod(name);
        // The WebView exposes only methods with this annotation.
        assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
        // The bridge class need not be public.
        m.setAccessible(true);
        // call.get wraps anything the method throws in ExecutionException.
        FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(bridge));
        new Thread(call, "JavaBridge").start();
        Object result = call.get();
        // Runs what the call posted to the main thread.
        ShadowLooper.idleMainLooper();
        return result;
    }

    @Test
    public void javascriptBridge() throws Exception {
        JSONObject o = new JSONObject((String) js("testCallJava"));
        // testCallJava returns fixed test values as a JSON string.
        assertEquals("adadjfaorefjua89wguadsj", o.getString("key"));
        assertEquals("102855", o.getString("id"));
        assertEquals("名称", o.getString("name"));
        assertEquals(123456789, o.getInt("time"));

        // With no history, goBack does nothing; once the WebView can go back, it calls goBack
        // once.
        js("goBack");
        web.setCanGoBack(true);
        js("goBack");
        assertEquals(1, web.getGoBackInvocations());
        // refresh reloads the current page, while reload loads ROOT.
        js("refresh");
        assertEquals(1, web.getReloadInvocations());
        activity.webView.loadUrl("http://s1.game.example/game");
        js("reload");
        assertEquals(ROOT, web.getLastLoadedUrl());

        // alert() in the page: a toast, and the page goes on
        final boolean[] confirmed = {false};
        // The receiver records whether the page's alert was confirmed.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult r) { confirmed[0] = r.getResult(); }
        });
        // Returning true means the app handled the alert: it shows a toast and confirms the
        // result, so the page is not left waiting.
        assertTrue(web.getWebChromeClient().onJsAlert(view, ROOT, "你好", result));
        assertEquals("你好", ShadowToast.getTextOfLatestToast());
        assertTrue(confirmed[0]);

        // Loads the asset test.html, which must exist.
        activity.loadTestPage();
        assertEquals("file:///android_asset/test.html", web.getLastLoadedUrl());
        activity.getAssets().open("test.html").close();
    }
}
