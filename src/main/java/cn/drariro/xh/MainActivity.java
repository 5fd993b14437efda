/*
 * Runs a full-screen WebView shell for a remote site. onCreate reads the config strings, builds
 * language-specific property keys, sets up the view and loads the root page, then starts a
 * background fetch of a remote JSON properties file. The fetched JSON is merged into
 * AppProperties, which then supplies the root, site and props URLs. A changed root URL reloads the
 * page, and a higher app version leads to the update dialog, a permission request and an
 * UpdateManager download. A WebViewClient shows a delayed progress dialog, hands payment URL
 * schemes to external apps, captures a home URL, and sends errors on the current local page to a
 * bundled error page; pages call back in through the JSCommon and WXInstBridge objects exposed to
 * JavaScript.
 */
package cn.drariro.xh;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import cat.net.HTTPClient;
import cat.types.Type;
import cat.util.MiscUtil;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends Activity implements Constants {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so both sides must use this same value.
     */
    static final int WRITE_EXTERNAL_STORAGE_REQUESTCODE = 1;

    WebView webView;
    /**
     * Address of the local home page; it stays null until onPageFinished sees the first local page
     * URL carrying the key, id, time and s_line=1 markers, and while it is null the back dialog
     * offers the site page instead of a return home.
     */
    String homeUrl;
    /**
     * Resource defaults for the root and site pages; values saved in AppProperties under
     * rootUrlKey and siteUrlKey take precedence when a page is loaded.
     */
    String rootUrl;
    String siteUrl;
    String rootUrlKey;
    String siteUrlKey;
    String lang;
    /**
     * Version details from the last props fetch whose ver exceeded the installed version code;
     * they are reset to 0 and empty strings otherwise, and they feed the update dialog and
     * UpdateManager.
     */
    int newCheckVer;
    String newCheckVerName;
    String newCheckPkgUrl;

    private ProgressDialog progressDialog;
    /**
     * URL that was showing when forwardError replaced it with the error page.
     */
    private String beforeErrorUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setStrictModeThreadPolicy();

        // 全屏显示：隐藏顶部系统提示栏
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.webView = (WebView) findViewById(R.id.webview);
        // The dialog is only shown through progressDialogShower after a delay, so quick loads
        // never display it.
        progressDialog = new ProgressDialog(webView.getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.page_loading));

        lang = getString(R.string.config_lang);
        siteUrl = getString(R.string.config_site_url);
        rootUrl = getString(R.string.config_root_url);
        // Example: config_lang "en" gives the keys site_url_en and root_url_en, so each language
        // keeps its own stored URLs; an empty or null lang uses the plain keys.
        if (lang != null && lang.length() > 0) {
            siteUrlKey = "site_url_" + lang;
            rootUrlKey = "root_url_" + lang;
        }
        else {
            siteUrlKey = "site_url";
            rootUrlKey = "root_url";
        }
        homeUrl = null;

        // The bridge is initialised before setUpWebView, because that method registers
        // WXInstBridge.getInstance() with JavaScript.
        WXInstBridge.initWXInstBridge(this, webView,
                getString(R.string.config_appid),
                getString(R.string.config_appkey),
                "YOUR_WX_APP_ID");

        // Created before setUpWebView, because that method installs this client on the view.
        webViewClient = new SwordWebViewClient();

        setUpWebView();

        //
        // 检查更新数据
        //
        if (1 >= AppProperties.getProperty(this, "props_ver", 0)) {
            AppProperties.clearProperties(this);
        }
        // The fetch runs on its own thread, so the first page loads from the stored or default
        // root URL without waiting for it.
        checkUpdateProps();
    }

    @TargetApi(9)
    private void setStrictModeThreadPolicy() {
        // API 10 至 22 之间允许在主线程上进行所有操作
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // On API 9 and below, and on API 23 and later, the default thread policy is left in
            // place.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * 初始化 WebView 配置
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVisibility(View.VISIBLE);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts become long toasts and are confirmed at once, so the page script
                // continues without a modal dialog.
                Toast toast = Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG);
                toast.show();
                result.confirm();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        webView.setWebViewClient(webViewClient);
        webView.requestFocus();

        JSCommon jsCommon = new JSCommon();
        // The same JSCommon instance is registered under two JavaScript names, as is the bridge
        // singleton below, so pages may call either name.
        webView.addJavascriptInterface(jsCommon, "yyNative");
        webView.addJavascriptInterface(jsCommon, "tzbNative");
        webView.addJavascriptInterface(WXInstBridge.getInstance(), "yyWXBridge");
        webView.addJavascriptInterface(WXInstBridge.getInstance(), "tzbWXBridge");

        WebSettings webSetting = webView.getSettings();
        webSetting.setSaveFormData(false);
        webSetting.setAllowFileAccess(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setAppCacheEnabled(false);

        String userAgent = webSetting.getUserAgentString();
        // Example: versionName 1.2 and versionCode 12 turn the agent into the default string
        // followed by " YYBrowser/1.0 XHClient/1.2(12)".
        userAgent += " " + "YYBrowser/1.0";
        userAgent += " " + "XHClient" + "/" + getVersionNameCode();
        webSetting.setUserAgentString(userAgent);
        // The same string becomes HTTPClient's default header, so the props fetch reports the same
        // agent as the pages.
        HTTPClient.setDefaultRequestProperty("User-Agent", userAgent);

        // Loading starts only at the end of setup, after the client, the JavaScript interfaces and
        // the settings are in place.
        loadFirstPage();
    }

    public void loadFirstPage() {
        loadRootUrl();
    }

    public void loadTestPage() {
        webView.loadUrl("file:///android_asset/test.html");
    }

    /**
     * 重新加载服务器页面
     */
    public void loadRootUrl() {
        // Stops any load in progress so the new URL replaces it.
        webView.stopLoading();
        String root_url = AppProperties.getProperty(this, rootUrlKey, rootUrl);
        // Both conditions test non-empty literals, so the qd and chl query parameters are added to
        // every root URL load.
        if ("taptap".length() > 0) {
            root_url = MiscUtil.addURLQueryParam(root_url, "qd", "taptap");
            if ("android".length() > 0) {
                root_url = MiscUtil.addURLQueryParam(root_url, "chl", "android");
            }
        }
        webView.loadUrl(root_url);
    }

    /**
     * 加载站点页面
     */
    public void loadSiteUrl() {
        webView.stopLoading();
        // The value stored under the language-specific key wins over the resource default.
        String site_url = AppProperties.getProperty(this, siteUrlKey, siteUrl);
        webView.loadUrl(site_url);
    }

    public int getVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        // Returns 0 when package info can't be read, so any positive remote ver then counts as
        // newer.
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    public String getVersionNameCode() {
        PackageInfo packageInfo = getPackageInfo();
        // Falls back to "Unknown" when package info is unavailable; the same result shape is
        // appended to the user agent.
        return packageInfo != null ? packageInfo.versionName + "(" + packageInfo.versionCode + ")" : "Unknown";
    }

    public String getVersionName() {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo != null ? packageInfo.versionName : "Unknown";
    }

    private PackageInfo getPackageInfo() {
        PackageInfo pi = null;
        try {
            PackageManager pm = getPackageManager();
            // Exceptions are logged and swallowed, so callers get null and use their fallbacks.
            pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * 返回键监听：弹出退出确认对话框
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled;
        // The back key always opens this dialog and is consumed; it never steps back through
        // WebView history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.quit_query_caption);
            builder.setPositiveButton(R.string.quit_query_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    });
            String curUrl = webView.getUrl();
            // A return-home button is offered only when the current page is off the local hosts
            // and a home URL has been captured; otherwise that button loads the site page.
            if (curUrl != null && !isLocalUrl(curUrl) && homeUrl != null) {
                builder.setNegativeButton(R.string.quit_query_return,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.webView.stopLoading();
                                MainActivity.this.webView.loadUrl(MainActivity.this.homeUrl);
                            }
                        });
            }
            else {
                builder.setNegativeButton(R.string.quit_query_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MainActivity.this.loadSiteUrl();
                            }
                        });
            }
            // Refresh reloads the root URL from the properties, with its channel parameters,
            // rather than the current page.
            builder.setNeutralButton(R.string.quit_query_refresh,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.loadRootUrl();
                        }
                    });
            builder.show();
            bHandled = true;
        }
        else {
            // Keys other than back get the default handling.
            bHandled = super.onKeyDown(keyCode, event);
        }
        return bHandled;
    }

    protected void doUpdateProps(byte[] content) throws Exception {
        // The body is decoded as UTF-8 JSON; a parse error propagates to checkUpdateProps, which
        // logs it.
        JSONObject json = new JSONObject(new String(content, "utf-8"));

        int props_ver = 0;
        if (json.has("props_ver")) {
            props_ver = json.getInt("props_ver");
        }
        // The stored version defaults to 1 here, so a missing props_ver (read as 0) is never
        // applied. Example: fetched 3 with stored 2 saves every key; fetched 2 with stored 2 skips
        // this part, but the ver check below still runs.
        if (props_ver > AppProperties.getProperty(this, "props_ver", 1)) {
            boolean changeRootUrl = false;
            boolean changePropsUrl = false;

            Bundle bundle = new Bundle();
            // Every top-level key is copied, props_ver included, so the next fetch compares
            // against this version.
            Iterator<String> it = json.keys();
            while(it.hasNext()) {
                String key = it.next();
                Object val = json.get(key);
                // The tests run in this order and the first match picks the Bundle type; values
                // matching none of them are stored as strings through Type.getString.
                if (Type.isLong(val)) {
                    bundle.putLong(key, Type.getLong(val, 0));
                }
                else if (Type.isIntegral(val)) {
                    bundle.putInt(key, Type.getInt(val, 0));
                }
                else if (Type.isFloating(val)) {
                    bundle.putFloat(key, Type.getFloat(val, 0));
                }
                else if (Type.isBoolean(val)) {
                    bundle.putBoolean(key, Type.getBoolean(val, false));
                }
                else {
                    bundle.putString(key, Type.getString(val, ""));
                }
                // The comparison reads the value still saved, before saveProperties below, to
                // detect whether the props location changed.
                if (key.equals("props_url")) {
                    String props_url = Type.getString(val, "");
                    String old_url = AppProperties.getProperty(this, key,
                            "https://res.app.example/site/app/xh/props-android.json");
                    if (!props_url.equals(old_url)) {
                        changePropsUrl = true;
                    }
                }
                // Only the language-specific root key counts here; when nothing is stored, the
                // comparison uses the resource rootUrl.
                if (key.equals(rootUrlKey)) {
                    String root_url = Type.getString(val, "");
                    String old_url = AppProperties.getProperty(this, key, rootUrl);
                    if (!root_url.equals(old_url)) {
                        changeRootUrl = true;
                    }
                }
            }

            // Saving must come before checkUpdateProps below, because that fetch reads props_url
            // back from AppProperties.
            AppProperties.saveProperties(this, bundle);

            if (changePropsUrl) {
                // Starts another fetch from the new location on a fresh thread.
                checkUpdateProps();
            }
            if (changeRootUrl) {
                // This method runs on the fetch thread, so the reload is posted to the WebView's
                // UI thread.
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadRootUrl();
                    }
                });
            }
        }

        // This version check runs whether or not the properties were applied.
        int ver = 0;
        if (json.has("ver")) {
            ver = json.getInt("ver");
        }
        // Example: ver 15 with installed code 12 records ver_name and pkg_url and asks the user;
        // getString throws if either key is absent, ending this call.
        if (ver > getVersionCode()) {
            newCheckVer = ver;
            newCheckVerName = json.getString("ver_name");
            newCheckPkgUrl = json.getString("pkg_url");
            queryUpdateApp();
        }
        else {
            // Otherwise the fields are reset, so no update stays recorded from an earlier fetch.
            newCheckVer = 0;
            newCheckVerName = "";
            newCheckPkgUrl = "";
        }
    }

    public void checkUpdateProps() {
        new Thread() {
            public void run() {
                String url = AppProperties.getProperty(MainActivity.this,
                        "props_url", "https://res.app.example/site/app/xh/props-android.json");
                try {
                    // The timestamp parameter makes each request URL distinct, so caches along the
                    // way can't return an older copy; if adding it fails, the plain URL is used.
                    url = MiscUtil.addURLQueryParam(url, "t", String.valueOf(System.currentTimeMillis()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                HTTPClient client = new HTTPClient();
                try {
                    client.setRequest(url);
                    // Connect timeout of 30 000 ms.
                    client.getConnection().setConnectTimeout(30 * 1000);
                    client.connect();
                    // Only a 200 response is applied; any other status leaves the stored
                    // properties untouched.
                    if (client.getResponseCode() == 200) {
                        byte[] response = client.getContent();
                        doUpdateProps(response);
                    }
                }
                catch (Exception ex) {
                    Log.w("UpdateProps", "Update properties error! [" + url + "]", ex);
                }
                finally {
                    // The connection is closed on every outcome, including failures.
                    client.close();
                }
            }
        }.start();
    }

    /**
     * WebView事件监听
     */
    private SwordWebViewClient webViewClient;

    /**
     * A single shared Runnable, so hideProgressDialog can cancel exactly the pending show through
     * removeCallbacks.
     */
    private Runnable progressDialogShower = new Runnable() {
        @Override
        public void run() {
            progressDialog.show();
        }
    };

    private class SwordWebViewClient extends WebViewClient {
        public SwordWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The payment schemes are handled here and return true, so the WebView does not try to
            // load them itself.
            boolean bHandled = true;
            if (url.startsWith("alipays://")) {
                // 调用支付宝支付
                Intent intent = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                startPayApp(intent);
            }
            else if (url.startsWith("weixin://")) {
                // 微信支付
                Intent intent = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse(url));
                startPayApp(intent);
            }
            else {
                bHandled = super.shouldOverrideUrlLoading(view, url);
            }
            return bHandled;
        }

        // 支付应用未安装时不崩溃
        private void startPayApp(Intent intent) {
            // A missing target app is logged instead of crashing the activity.
            try {
                MainActivity.this.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("SwordWebViewClient", "no app for " + intent.getData());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The dialog appears only if the page has not finished or failed within 500 ms.
            showProgressDialog(500);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressDialog();
            // The home URL is captured once; later pages never replace it.
            if (homeUrl == null && url != null && isLocalUrl(url)) {
                // 这里获取“本地”首页的地址。
                if (url.indexOf("key=") != -1 && url.indexOf("id=") != -1 &&
                        url.indexOf("time=") != -1 && url.indexOf("s_line=1") != -1) {
                    homeUrl = url;
                }
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hideProgressDialog();
            Log.w("SwordWebViewClient", "onReceivedError [code:" + errorCode + ",desc:" + description + ",url:" + failingUrl + "]");
            Uri uri = Uri.parse(failingUrl);
            // Only a failure of the page currently shown, on a local host, leads to the error
            // page; sub-resource failures and other hosts get the default handling.
            if (failingUrl.equals(view.getUrl()) && isLocalHost(uri.getHost())) {
                forwardError(errorCode, description, failingUrl);
            }
            else {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            hideProgressDialog();
            Log.w("SwordWebViewClient", "onReceivedError [code:" + error.getErrorCode() + ",desc:" + error.getDescription() + ",url:" + request.getUrl() + "]");
            Uri uri = request.getUrl();
            String url = uri.toString();
            if (url.equals(view.getUrl()) && isLocalHost(uri.getHost())) {
                // The description is a CharSequence; appending "" turns it into the String that
                // forwardError takes.
                forwardError(error.getErrorCode(), error.getDescription() + "",  url);
            }
            else {
                super.onReceivedError(view, request, error);
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            hideProgressDialog();
            Log.w("SwordWebViewClient", "onReceivedHttpError [code:" + errorResponse.getStatusCode() + ",desc:" + errorResponse.getReasonPhrase() + ",url:" + request.getUrl() + "]");
            Uri uri = request.getUrl();
            String url = uri.toString();
            if (url.equals(view.getUrl()) && isLocalHost(uri.getHost())) {
                // Statuses below 400 that reach this callback are passed on to the default
                // handling.
                if (errorResponse.getStatusCode() >= 400) {
                    forwardError(errorResponse.getStatusCode(),
                            errorResponse.getReasonPhrase(), url);
                }
                else {
                    super.onReceivedHttpError(view, request, errorResponse);
                }
            }
            else {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        }
    }

    private void showProgressDialog(long delay) {
        // The pending show runs on the UI thread after delay milliseconds.
        webView.postDelayed(progressDialogShower, delay);
    }

    private void hideProgressDialog() {
        // Removing the pending callback first keeps a queued show from opening the dialog after
        // the page has finished.
        webView.removeCallbacks(progressDialogShower);
        progressDialog.dismiss();
    }

    public boolean isLocalUrl(String url) {
        boolean isLocal = false;
        try {
            // Any URL that fails to parse counts as not local.
            isLocal = isLocalHost(new URL(url).getHost());
        } catch (Exception ex) {
            isLocal = false;
        }
        return isLocal;

    }

    public boolean isLocalHost(String host) {
        // A host is local when it ends with the game domain suffix and is neither of the two
        // excluded hosts.
        return host.endsWith(".game.example") &&
                !host.equals("res.game.example") &&
                !host.equals("main.game.example");
    }

    //检测网络是否有效
    public boolean isNetworkAvailable() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        if (mConnectivityManager != null) {
            // A null active network, or a missing connectivity service, gives false.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    public void forwardError(int code, String desc, String more) {
        try {
            // If encoding fails, any value not yet encoded is used as it is.
            desc = URLEncoder.encode(desc, "utf-8");
            more = URLEncoder.encode(more, "utf-8");
        }
        catch (Exception ex) {
            // NOP
        }
        // The failing load is stopped before the error page takes its place.
        webView.stopLoading();
        beforeErrorUrl = webView.getUrl();
        // Example: code 404 with description "Not Found" gives errCode=404&errMsg=Not+Found, since
        // URLEncoder turns spaces into plus signs.
        String url = "file:///android_asset/error.html?errCode=" + code + "&errMsg=" + desc + "&errMore=" + more;
        webView.loadUrl(url);
    }

    /**
     * 与js交互的代理类
     */
    private class JSCommon {
        @JavascriptInterface
        public String testCallJava() {
            // Returns a fixed sample object; with a HashMap, the key order in the JSON text is not
            // fixed.
            Map<String, Object> datas = new HashMap<String, Object>();
            datas.put("key", "adadjfaorefjua89wguadsj");
            datas.put("id", "102855");
            datas.put("name", "名称");
            datas.put("time", 123456789);

            return new JSONObject(datas).toString();
        }

        @JavascriptInterface
        public void goBack() {
            // Posting to the WebView runs the navigation on its UI thread; when there is no
            // earlier history entry, nothing happens.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
        }

        @JavascriptInterface
        public void refresh() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // refresh reloads the current page, while reload below loads the configured
                    // root URL.
                    webView.reload();
                }
            });
        }

        @JavascriptInterface
        public void reload() {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    // Loads the root URL from the properties, with channel parameters, not the
                    // current page.
                    loadRootUrl();
                }
            });
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUESTCODE: {
                // Only the first permission and result are checked; the request made in
                // checkWriteStoragePermission carries exactly one permission.
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granting resumes the update that was waiting for the permission.
                    doUpdateApp();
                }
                else {
                    Toast.makeText(this, R.string.write_external_storage_alert, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @TargetApi(23)
    protected boolean checkWriteStoragePermission() {
        boolean bPermitted = false;
        // When not granted, a request is made and false is returned; the update then continues in
        // onRequestPermissionsResult.
        int permissionValue = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionValue != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXTERNAL_STORAGE_REQUESTCODE);
        }
        else {
            bPermitted = true;
        }
        return bPermitted;
    }

    protected void doUpdateApp() {
        // Below API 9, the package URL is opened in whatever app handles it instead of going
        // through UpdateManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) { // 2.3
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(newCheckPkgUrl);
            intent.setData(content_url);
            startActivity(intent);
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // False means a permission request is outstanding, so nothing starts now.
                if (checkWriteStoragePermission()) {
                    UpdateManager updater = new UpdateManager(this, newCheckVerName, newCheckPkgUrl);
                    updater.startUpdateApp();
                }
            }
            else {
                UpdateManager updater = new UpdateManager(this, newCheckVerName, newCheckPkgUrl);
                updater.startUpdateApp();
            }
        }
    }
    
    public void queryUpdateApp() {
        // The default 0 means no version is being skipped.
        int ignoreVer = AppProperties.getProperty(this, "ignore_ver", 0);
        if (newCheckVer != ignoreVer) {
            // A different ignored version is removed, so a skip choice lasts only for its own
            // version. Example: ignored 5 with new 6 removes the entry and shows the prompt.
            if (ignoreVer != 0) {
                AppProperties.removeProperty(this, "ignore_ver");
            }
            // Prepares a Looper on the calling thread, which is the props fetch thread when
            // reached from doUpdateProps, so the Handler below has a queue; Looper.loop then keeps
            // that thread processing it.
            Looper.prepare();
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(R.string.update_query_title);
                    // The {old_ver} and {new_ver} placeholders in the caption are replaced with
                    // the installed and new version names.
                    String cap = getString(R.string.update_query_caption)
                            .replaceAll("\\{old_ver\\}", getVersionName())
                            .replaceAll("\\{new_ver\\}", newCheckVerName);
                    builder.setMessage(cap);
                    // Not cancelable, so the user must pick one of the three buttons.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.update_query_okbtn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doUpdateApp();
                                }
                            });
                    builder.setNegativeButton(R.string.update_query_nobtn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.setNeutralButton(R.string.update_query_nvrbtn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stores the offered version, so later prompts for that same
                                    // ver are skipped.
                                    AppProperties.saveProperty(MainActivity.this, "ignore_ver", newCheckVer);
                                }
                            });
                    builder.show();

                }
            });
            Looper.loop();
        }
    }
}
