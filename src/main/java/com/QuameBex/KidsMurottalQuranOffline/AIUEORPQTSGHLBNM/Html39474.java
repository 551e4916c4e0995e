/*
 * Shows HTML pages in a WebView inside a toolbar activity. The first page is a bundled asset page
 * named by an intent extra, else a restored WebView state, else a default URL from resources.
 * onCreate configures the WebView and attaches ChromeClient, which handles database quota and
 * geolocation prompts, and NavigationClient, which tracks page progress and routes each link.
 * NavigationClient decides per link whether the WebView loads it or an Intent hands it to another
 * app, and it remembers the last handled URL in lastUrl to resolve about:blank loads. The loading
 * flag, refreshItem and the pending geolocation callback are shared between the lifecycle methods
 * and both clients. A location permission request is finished only when its result returns through
 * onRequestPermissionsResult with request code 1.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.view.MenuInflater;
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

/**
 * The lifecycle overrides forward pause and resume to the WebView and to cookie syncing, so page
 * activity and cookie flushing follow the activity's visibility.
 */
public class Html39474 extends AndromoActivity {

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html39474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is asked of the shared checker under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    /**
     * A value of -1 means not yet resolved; onCreate replaces it from the theme only while it
     * still holds -1.
     */
    int fallbackTextResId = -1;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fallbackTextResId == -1) {
            fallbackTextResId = ThemeResolver.getFallbackTextRes(this);
        }

        setToolbarTitle(R.string.Html39474_activity_title);

        // The sync manager must exist before onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance(), which throws IllegalStateException if createInstance
        // was never called.
        CookieSyncManager.createInstance(this);

        // Get the webview
        webView = (WebView) findViewById(R.id.webView1);

        // Chrome client for database quota and geolocation prompts
        webView.setWebChromeClient(new ChromeClient());

        // Set geolocation enabled
        if (geolocationEnabled) {
            // Geolocation is switched on only when the flag is set; when it is off, ChromeClient
            // also denies every location prompt.
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new NavigationClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's private data folder built from the package name,
        // for example /data/data/<package>/databases/.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);


        // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21, so this guard
        // keeps older devices from failing on missing methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // One flag drives pinch zoom, overview mode and the wide viewport together, while the
        // on-screen zoom buttons stay hidden in every case.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved by the WebView; they are handed to any app that can view the URL
        // with its MIME type, or opened in a browser if no such app exists.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype,
                                        final long contentLength) {
                final Intent i = new Intent(Intent.ACTION_VIEW);
                // Setting the data and the type together lets Android match apps by MIME type, so
                // a URL served as application/pdf goes to a PDF viewer.
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentFactory.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Load the content (if any)
        String relativePath = "";

        final Intent intent = getIntent();
        if (intent != null) {
            relativePath = intent.getStringExtra("com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM.NAVIGATION_PAGE");
        }
        // A non-empty extra path takes precedence even on recreation, so after a rotation that
        // page is loaded again and the saved history is not restored; saved state is used only
        // when the extra is absent.
        if (relativePath != null && !relativePath.equals("")) {
            String url = "file:///android_asset/Html39474" + relativePath;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Html39474_webview_content));
        }

        // A banner is loaded into contentAdLayout at creation, and onDelayedAdLoad repeats the
        // same call later.
        AdBannerLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The refresh item is kept so that the page callbacks can expand and collapse its action
        // view as a progress indicator.
        refreshItem = menu.findItem(R.id.refresh);

        // If the page is already loading, switch to progress mode
        if (loading) {
            // The menu may be built after onPageStarted has already fired, so the loading flag
            // lets the menu catch up with a page that is still loading.
            startRefreshAnimation();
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
        // Back first walks the WebView history; only when there is no earlier page does the
        // activity handle the key itself.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The call goes through reflection so the same code runs whether or not WebView exposes a
        // public onPause; a failed lookup or call is ignored.
        invokeWebViewMethod("onPause");
        // Cookie syncing pauses with the activity and is restarted in onResume.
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
        // Saves the WebView back and forward list; onCreate restores it only when no extra path
        // was given.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made by ChromeClient; any other code, or no prompt waiting,
        // goes to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Access is granted only if at least one result came back and every result is granted;
            // an empty array counts as denied, and {GRANTED, DENIED} gives false.
            boolean granted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length && granted; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // retain=false makes the WebView ask again for the next page, and clearing both fields
            // stops the same prompt from being answered twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only a public method with no parameters under the given name.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    /**
     * Before the menu exists refreshItem is null, so this does nothing until onCreateOptionsMenu
     * runs.
     */
    protected final void startRefreshAnimation() {
        final MenuItem item = refreshItem;

        if (item != null) {
            MenuItemCompat.expandActionView(item);
        }
    }

    /**
     * Answers the WebView's storage quota and geolocation callbacks for this activity.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Each time the quota is exceeded, the new quota is twice the estimated size, so a 5
            // MB estimate grants 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Each flag is true when that permission is still missing; the site is granted
                // access at once only when both are already held.
                boolean needFineLocation = ContextCompat.checkSelfPermission(Html39474.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
                boolean needCoarseLocation = ContextCompat.checkSelfPermission(Html39474.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;

                if (!needFineLocation && !needCoarseLocation) {
                    // Grant permission and we are done
                    callback.invoke(origin, true, false);
                } else {
                    // We need permission. 
                    pendingGeoCallback = callback;
                    // The callback and origin are stored so onRequestPermissionsResult or the
                    // dialog below can answer the WebView later.
                    pendingGeoOrigin = origin;
                    // When neither permission calls for a rationale, the system dialog is
                    // requested directly; otherwise an explanation is shown first and the request
                    // follows only on OK.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Html39474.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Html39474.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // Shouldn't show rationale => request

                        ActivityCompat.requestPermissions(Html39474.this, locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html39474.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel denies the site access for this prompt.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog by back or an outside tap denies access in
                                // the same way as Cancel.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        final AlertDialog.Builder builder = new AlertDialog.Builder(Html39474.this);
                        builder.setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // Deny permission
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Tracks page loading for the refresh indicator and decides for every navigation whether the
     * WebView loads it or another app receives it.
     */
    private final class NavigationClient extends WebViewClient {
        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A finished page clears the loading flag, stops the refresh indicator and flushes
            // cookies to storage.
            loading = false;
            MenuItem item = refreshItem;
            if (item != null) {
                MenuItemCompat.collapseActionView(item);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Every page start sets the loading flag so a menu created later still shows progress.
            loading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The URL is recorded before launching; when building or starting the Intent throws, a
         * toast is shown and false is returned.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                final Intent i = IntentFactory.createIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception ex) {
            }

            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * Handles a URI for the WebView UI. Either the WebView loads the URI
         * itself, or the URI is handed to another app.
         */
        private boolean handleUrlLoading(final WebView view, Uri uri) {
            // The result follows the shouldOverrideUrlLoading contract: true means the WebView
            // must not load the URI itself, and false lets it load.
            final String scheme = uri.getScheme();

            String userUrl = uri.toString();
            // App URIs are handled before any scheme check and whatever openExternally holds; a
            // failure shows a toast, but the WebView never loads them.
            if (UriUtils.isAppUri(uri)) {
                if (!IntentFactory.openAppUri(Html39474.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // Handle phone calls
                final String phoneNumber = UriUtils.getPhoneNumber(uri);
                uri = UriConverter.fromPhoneNumber(phoneNumber, 5432);
                // The tel, mailto, geo, market and YouTube schemes each open an Intent, and each
                // has its own toast text if no app can take it.
                startIntentActivity(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Handle SMS messages
                uri = UriConverter.convert(uri, 5432);
                // sms and smsto are handled here only while openExternally is false; otherwise
                // they fall through to the browser branch below.
                launchUriIntent(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Handle email messages
                uri = UriConverter.convert(uri, 5418);
                startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Handle map location
                uri = UriConverter.convert(uri, 5418);
                startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Handle Market links
                uri = UriConverter.convert(uri, 5432);
                startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Handle YouTube links
                uri = UriConverter.convert(uri, 5383);
                startIntentActivity(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            }

            if (openExternally) {
                // Open in browser
                Uri realIntentUri = null;
                try {
                    // Even in external mode, local URIs keep loading inside the WebView.
                    if (UriUtils.isLocalUri(uri)) {
                        lastUrl = uri.toString();
                        return false;
                    } else {
                        // User has elected an external browser.
                        realIntentUri = UriConverter.toExternalUri(uri);
                        userUrl = realIntentUri.toString();

                        try {
                            IntentFactory.openInBrowser(view.getContext(), userUrl);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                        lastUrl = userUrl;
                        return true;
                    }
                } catch (Exception ex) {
                }

                // This point is reached only when something in the try block threw, and the toast
                // text depends on how far it got.
                final Context context = getApplicationContext();
                String message;
                if (UriUtils.isLocalUri(uri)) {
                    message = getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.getDisplayUrl(uri)));
                } else if (realIntentUri != null) {
                    message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(realIntentUri));
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    lastUrl = userUrl;
                    return true;
                } else {
                    message = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                }

                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                lastUrl = uri.toString();
                return true;
            } else {
                // In-app mode: this asset address is passed straight through for the WebView to
                // load.
                if ("file:///android_asset/webkit/".equals(userUrl)) {
                    // Let the WebView load this asset page itself
                    return false;
                } else if ("about:blank".equalsIgnoreCase(userUrl)) {
                    // Re-handle the last URL, opening it in its app if it used an external scheme
                    uri = Uri.parse(lastUrl);
                    boolean isExternal = false;
                    if (uri != null) {
                        final String lastScheme = uri.getScheme();
                        isExternal = "andromo".equals(lastScheme);
                        isExternal = isExternal || "tel".equals(lastScheme);
                        isExternal = isExternal || "mailto".equals(lastScheme);
                        isExternal = isExternal || "geo".equals(lastScheme);
                        isExternal = isExternal || "market".equals(lastScheme);
                        isExternal = isExternal || "vnd.youtube".equals(lastScheme);
                        isExternal = isExternal || "sms".equals(lastScheme);
                        isExternal = isExternal || "smsto".equals(lastScheme);
                    }
                    // An about:blank load is never shown. If the last recorded URL used one of the
                    // schemes listed above, it is handled again as a link; otherwise the WebView
                    // reloads it.
                    if (isExternal) {
                        // Try open the app
                        handleUrlLoading(view, uri);
                    } else {
                        // Navigate to previous page.
                        view.loadUrl(lastUrl);
                    }
                    return true;
                }

                // Every other URL is recorded and then loaded by the WebView itself.
                lastUrl = userUrl;

                return false;
            }
        }

        /**
         * Holds the last URL handled by this client, read when an about:blank load is resolved.
         */
        String lastUrl = "";

        /**
         * An error of 0 means the failure is silent; otherwise the resource string is shown as a
         * toast and false is returned.
         */
        private boolean startIntentActivity(String action, Uri uri, int error) {
            lastUrl = uri.toString();
            try {
                final Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                if (error != 0) {
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is blocked from loading and is still recorded as the last URL.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }

            return handleUrlLoading(view, Uri.parse(url));
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // The API 24 and later overload passes the request URL straight to handleUrlLoading
            // without the empty check of the string overload.
            return handleUrlLoading(view, request.getUrl());
        }
    }

    WebView webView;
    MenuItem refreshItem;
    private int savedIndex = -1;
    /**
     * While false, ordinary web links load inside the WebView; when true, non-local links are sent
     * to an external browser.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it.
     */
    private boolean loading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Non-null only while a geolocation prompt is waiting for a permission result; it is paired
     * with pendingGeoOrigin.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Both location permissions are requested together, and a prompt is granted only if every
     * result is granted.
     */
    private static String[] locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
}
