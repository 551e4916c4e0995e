/*
 * Shows one page inside a WebView as an app screen and decides where each link that page follows
 * should go. onCreate configures the WebView and attaches a ChromeEventClient for storage quotas
 * and location prompts. It also attaches a UrlNavigationClient that, by URL scheme, either lets a
 * link load in place or hands it to another app. It then picks the start page from an intent
 * extra, saved state or a string resource. The navigation client's page callbacks set pageLoading
 * and drive the refresh menu item. Location requests park their WebView callback in
 * pendingGeoCallback and pendingGeoOrigin until onRequestPermissionsResult answers it for request
 * code 1.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html39475 extends AndromoActivity {

    // ========================
    // <editor-fold desc="Instance variables">
    // ========================

    WebView webView;
    /**
     * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
     */
    private static ParentChecker checker = new ParentChecker();

    /**
     * Stays null until onCreateOptionsMenu runs, and page callbacks can fire before that, so every
     * use checks for null.
     */
    MenuItem refreshItem;

    /**
     * The value -1 means not yet resolved; onCreate fills it once from ThemeResolver.
     */
    int fallbackTextResId = -1;

    // </editor-fold>

    private static String [] LOCATION_PERMISSIONS = new String[] { permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION };
    private int pendingIndex = -1;

    /**
     * While false, sms and smsto links go to openIntentForUri, and the external-scheme branch of
     * handleUrl is never reached.
     */
    private boolean handleExternalSchemes = false;
    private boolean pageLoading = false;

    /**
     * While false, onCreate leaves WebView geolocation off and every location prompt is answered
     * with a denial.
     */
    private boolean geolocationEnabled = false;
    /**
     * Feeds all five zoom and viewport settings in onCreate at once.
     */
    private boolean zoomEnabled = true;
    /**
     * Set only while a location permission request or rationale dialog is pending; paired with
     * pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with a parked callback is handled here; any other result goes to the
        // superclass.
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {
            boolean granted = true;
            // Location counts as granted only if every result is granted. For {GRANTED, DENIED}
            // the loop stops at the second entry and granted becomes false. An empty array, as
            // from an interrupted request, also counts as denied.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }
            // The last argument false tells the WebView not to remember the decision, so a later
            // request from the same origin prompts again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Clearing both fields stops a later permission result from answering a stale prompt.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                // getMethod only finds public methods, inherited ones included, so name must be a
                // public no-argument method of WebView.
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Answers WebView requests for more database storage and for location access on behalf of page
     * scripts.
     */
    @SuppressWarnings("deprecation")
    private final class ChromeEventClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate, so a database estimated at 5 MB gets a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be held before the origin is allowed
                // at once.
                if ((ContextCompat.checkSelfPermission(Html39475.this, LOCATION_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html39475.this, LOCATION_PERMISSIONS [1]) == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    // The callback is parked before any dialog or request so the later answer can
                    // reach it.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // If the system advises a rationale for either permission, a dialog explains
                    // it first. OK sends the request, and Cancel or dismissing answers the origin
                    // with a denial.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html39475.this, LOCATION_PERMISSIONS[0]) || ActivityCompat.shouldShowRequestPermissionRationale(Html39475.this, LOCATION_PERMISSIONS[1])) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is what routes the result to
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Html39475.this, LOCATION_PERMISSIONS, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Html39475.this);
                        AlertDialog dialog = dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
                        dialog.show();
                    } else {
                        ActivityCompat.requestPermissions(Html39475.this, LOCATION_PERMISSIONS, 1);
                    }
                }
            } else {
                // Location is turned off for this screen, so the page is refused without asking
                // the user.
                callback.invoke(origin, false, false);
            }
        }

    }

    /**
     * Chooses, per URL, whether the WebView loads it or another app handles it. It records the
     * most recent target in lastUrl so an about:blank navigation can repeat it.
     */
    private final class UrlNavigationClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Any exception from starting the activity is caught, not only a missing handler. A toast
         * is shown only when errorMessageResourceId is nonzero. handleUrl ignores the boolean
         * result and still reports the URL as handled.
         */
        private boolean launchIntent(String action, Uri uri, int errorMessageResourceId) {
            lastUrl = uri.toString();
            try {
                final Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                if (errorMessageResourceId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageResourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Unlike launchIntent, the intent is built by IntentFactory from the URI and its scheme,
         * and every failure shows the same toast.
         */
        private boolean openIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent intent = IntentFactory.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ignored) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the app has consumed the URL and the WebView must not load it, and
         * false to let the WebView load it. Branch order matters: app URIs are checked first, then
         * specific schemes, then external handling, and last the asset root and about:blank.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String href = uri.toString();
            final boolean isInternalUrl = UriUtils.isAppUri(uri);

            // lastUrl is updated even when opening the app URI fails, after the failure toast.
            if (isInternalUrl) {
                if (!IntentFactory.openAppUri(Html39475.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL only fills in the dialer; the phone number is pulled out of the URI
                // and rebuilt before launch.
                launchIntent(Intent.ACTION_DIAL, UriConverter.fromPhoneNumber(UriUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                openIntentForUri(UriConverter.convert(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriConverter.convert(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalSchemes) {
                Uri externalLaunchUri = null;
                String externalUrl = null;
                try {
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = href;
                        return false;
                    }
                    externalLaunchUri = UriConverter.toExternalUri(uri);
                    externalUrl = externalLaunchUri.toString();
                    try {
                        IntentFactory.openInBrowser(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception ignored) {
                }
                // Opening the link failed: report it and keep the current page
                if (UriUtils.isLocalUri(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalLaunchUri != null) {
                    // A non-null externalLaunchUri means the conversion succeeded and a later step
                    // threw, so the converted URL is shown and recorded.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(externalLaunchUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = href;
                return true;
            } else if ("file:///android_asset/webkit/".equals(href)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(href)) {
                // about:blank replays the previous target. If lastUrl had one of the app-handled
                // schemes, such as mailto, it is dispatched through handleUrl again. Otherwise
                // lastUrl is loaded into the WebView.
                final Uri lastUri = Uri.parse(lastUrl);
                boolean handleLastUrl = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    handleLastUrl = "andromo".equals(lastScheme) || "tel".equals(lastScheme)   || "mailto".equals(lastScheme) ||
                                    "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) ||
                                    "sms".equals(lastScheme) || "smsto".equals(lastScheme);
                }
                if (handleLastUrl) {
                    handleUrl(view, lastUri);
                    return true;
                }
                view.loadUrl(lastUrl);
                return true;
            } else {
                // Any other URL is recorded and loaded by the WebView itself.
                lastUrl = href;
            }
            return false;
        }

        /**
         * On API 24 and later the WebView calls this overload; older versions call the String
         * overload below, and both end in handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is swallowed by returning true, so nothing loads.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Resource loads and load errors are left to the WebView's own behaviour; these overrides
         * do nothing.
         */
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded so onCreateOptionsMenu can show the indicator if the menu is built while a
            // page is loading.
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                // Collapsing the refresh item's action view ends the loading indicator that
                // showLoadingIndicator started.
                MenuItemCompat.collapseActionView(refreshItem);
            }
            // Flushes the page's cookies to storage once the page is done; this needs the
            // CookieSyncManager instance created in onCreate.
            CookieSyncManager.getInstance().sync();
        }

    }

    /**
     * Shows loading by expanding the refresh item's action view; it does nothing until the menu
     * exists.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // ====================
    // <editor-fold desc="AndromoActivity overrides">
    // ====================

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html39475_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Returns the shared checker's answer for this activity with the "material" key.
        return checker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // </editor-fold>

    @Override
    public void onBackPressed() {
        // The WebView's back history is handled earlier in onKeyDown, so this is reached only when
        // the WebView has no page to go back to.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved only once per instance, while the field still holds -1.
        if (fallbackTextResId == -1) {
            fallbackTextResId = ThemeResolver.getFallbackTextRes(this);
        }
        setToolbarTitle(R.string.Html39475_activity_title);
        // Must run before onPageFinished, onPause or onResume call
        // CookieSyncManager.getInstance(), which throws if no instance was created.
        CookieSyncManager.createInstance(this);
        // The layout set by setContentView() must contain R.id.webView1; later methods use webView
        // without null checks.
        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeEventClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new UrlNavigationClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Keeps web databases in this package's private databases directory.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to any app that views the URL's MIME type; if no such app exists,
        // the URL opens in a browser.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                    IntentFactory.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Check for navigation page
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            // A navigation extra takes priority over saved state and over the default page.
            navPage = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.NAVIGATION_PAGE");
        }
        if ((navPage != null) && (!navPage.equals(""))) {
            navPage = "file:///android_asset/Html39475" + navPage;
            webView.loadUrl(navPage);
        } else if (savedInstanceState != null) {
            // Restores the back history and page that onSaveInstanceState stored with
            // webView.saveState.
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html39475_webview_content));
        }

        // Fills the banner slot at creation; onDelayedAdLoad repeats the same load later.
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // The page may have started loading before the menu existed, when onPageStarted saw a null
        // refreshItem, so the indicator is shown here instead.
        refreshItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView's history and only leaves the screen once there is
        // nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            if (webView != null) {
                // Reloading fires onPageStarted again, which shows the loading indicator.
                webView.reload();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the WebView through reflection. Cookie syncing stops here and restarts in
        // onResume, so the two calls stay paired.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no navigation extra is
        // present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

}
