/*
 * Shows one bundled HTML page in a full-screen WebView activity and handles the web content's
 * requests for downloads, location, storage quota, load failures and renderer loss. onCreate
 * configures the WebView, installs ChromeClient and PageClient, and chooses the first page from an
 * intent extra, saved state or a string resource. PageClient records currentUrl and lastUrl and
 * sends special link schemes to other apps, while the activity reads currentUrl to refresh and to
 * retry. The pendingGeoCallback and pendingGeoOrigin pair carries a location prompt across the
 * runtime permission request until onRequestPermissionsResult answers it. The resumed flag from
 * onPause and onResume decides whether an error dialog may be shown.
 */
package com.bramelio.lagump3letralirik;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html111218 extends AndromoActivity {
    /**
     * Both location permissions requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    /**
     * Shared by every instance to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper parentHelper = new AndromoActivity.ActivityHelper();
    WebView webView;
    /**
     * -1 marks "not yet resolved"; onCreate fills it once from AppNameResolver.
     */
    int sourceId = -1;
    MenuItem refreshItem;
    private int savedIndex = -1;
    /**
     * When true, handleUrlLoad opens non-internal links outside the app and stops sms/smsto from
     * going to an app directly.
     */
    private boolean openExternally = false;
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    private boolean resumed;
    /**
     * Set together with pendingGeoOrigin while a location prompt waits on the permission dialog;
     * both are cleared after the answer is delivered.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;
    /**
     * Last main-frame URL that started loading, other than about:blank, so it still holds the
     * failed page after an error swaps in the blank page.
     */
    private String currentUrl;

    /**
     * Accepts a relative page only if its path under the asset folder has no ".." segment. For
     * example, "/index.html" gives "/android_asset/Html111218/index.html" and passes, while
     * "/../x.html" has a ".." segment and is rejected. Backslashes are turned into slashes first
     * so they cannot hide a "..".
     */
    private static boolean isAssetPage(String page) {
        String path = Uri.parse("file:///android_asset/Html111218" + page).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls a no-argument WebView method by name through reflection and ignores lookup and
     * invocation failures. It does nothing once the renderer-loss handler has nulled webView.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                WebView.class.getMethod(methodName, new Class[0]).invoke(webView, new Object[0]);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Expands the refresh item's action view while a page loads; onPageFinished collapses it
     * again. It has no effect before the options menu exists.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html111218_activity_title);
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
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first onCreate on this instance resolves the id; a later call keeps the value
        // already set.
        if (this.sourceId == -1)
            this.sourceId = AppNameResolver.getAppNameResId(this);
        setToolbarTitle(R.string.Html111218_activity_title);
        // The sync manager must exist before onPause, onResume and onPageFinished call getInstance
        // on it.
        CookieSyncManager.createInstance(this);
        this.webView = ((WebView) findViewById(R.id.webView1));
        this.webView.setWebChromeClient(new ChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        // PageClient intercepts navigation, so link handling and error handling depend on it being
        // installed before any loadUrl below.
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Points WebView database storage at the app's private databases directory, built from the
        // package name.
        this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie control are only called on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // All zoom-related settings follow zoomEnabled. The on-screen zoom buttons stay hidden, so
        // only pinch gestures zoom.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        this.webView.setDownloadListener(new DownloadListener() {
            // Offers the download to any app that can view the URL with its MIME type. If none
            // exists, it falls back to UrlIntents.openUrl with the plain URL.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(Uri.parse(url), mimeType);
                try {
                    Html111218.this.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    UrlIntents.openUrl(Html111218.this.webView.getContext(), url);
                }
            }
        });
        // Start page priority: a safe NAVIGATION_PAGE extra, then the state saved by
        // onSaveInstanceState, then the default content string resource. An extra that is rejected
        // falls through to the next source.
        String page = "";
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.bramelio.lagump3letralirik.NAVIGATION_PAGE");
        }
        // The extra is appended to the asset folder, so it is expected to begin with a path
        // separator.
        if ((page != null) && (!page.equals("")) && isAssetPage(page)) {
            page = "file:///android_asset/Html111218" + page;
            this.webView.loadUrl(page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(getString(R.string.Html111218_webview_content));
        }
        // Loads the banner into the content ad container; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        // The menu can be built after a page has already started loading, so the loading state is
        // applied to the new refresh item here.
        if (this.pageLoading)
            updateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPosition.DEFAULT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history before leaving the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.webView != null) && (this.webView.canGoBack())) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.refresh)
            return super.onOptionsItemSelected(item);
        if (this.webView != null) {
            // Reloads currentUrl rather than calling reload(), because after a load error the
            // WebView shows about:blank and reload() would only reload the blank page.
            if (this.currentUrl != null) {
                this.webView.loadUrl(this.currentUrl);
            } else {
                this.webView.reload();
            }
        }
        return true;
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView along with the activity, stops cookie syncing, and clears resumed so
        // that handleLoadError will not show a dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, and results that arrive with no prompt waiting, go to the
        // superclass.
        if ((requestCode != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location is granted only if every requested permission was granted.
        boolean granted = grantResults.length > 0;
        // For example, grantResults {GRANTED, GRANTED} gives true and {GRANTED, DENIED} gives
        // false; an empty array leaves granted false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        // The third argument false means the decision is not retained for the origin, so the page
        // asks again next time.
        this.pendingGeoCallback.invoke(this.pendingGeoOrigin, granted, false);
        this.pendingGeoCallback = null;
        this.pendingGeoOrigin = null;
    }

    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Writes the WebView back/forward state into the bundle that onCreate restores when no page
     * extra is given.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.webView != null)
            this.webView.saveState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    final class ChromeClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size each time the quota is exceeded. For example, an
            // estimate of 1048576 bytes gives a quota of 2097152.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        /**
         * Denies at once if geolocation is off, and allows at once if both location permissions
         * are held. Otherwise it stores the callback and origin and asks the user, showing an
         * explanation dialog first if the system says one is due. The answer then comes through
         * the dialog or onRequestPermissionsResult.
         */
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                if ((ContextCompat.checkSelfPermission(Html111218.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(Html111218.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    if ((ActivityCompat.shouldShowRequestPermissionRationale(Html111218.this, "android.permission.ACCESS_FINE_LOCATION")) || (ActivityCompat.shouldShowRequestPermissionRationale(Html111218.this, "android.permission.ACCESS_COARSE_LOCATION"))) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Positive asks the system for permission, and the answer arrives
                                // in onRequestPermissionsResult. Negative denies at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html111218.this.pendingGeoCallback.invoke(Html111218.this.pendingGeoOrigin, false, false);
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html111218.this, locationPermissions, 1);
                                        return;
                                    default:
                                        break;
                                }
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html111218.this);
                        builder.setMessage(message);
                        builder.setPositiveButton(android.R.string.ok, listener);
                        builder.setNegativeButton(android.R.string.cancel, listener);
                        // Dismissing the dialog without a button denies the request, so the page
                        // is not left waiting.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        });
                        builder.create().show();
                    } else {
                        ActivityCompat.requestPermissions(Html111218.this, locationPermissions, 1);
                    }
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    final class PageClient extends WebViewClient {
        /**
         * Last URL that was handed to an app or allowed to load. An about:blank navigation replays
         * it.
         */
        String lastUrl = "";

        /**
         * Reacts only when the failing URL is the current main page, so a failed subresource on a
         * working page is ignored. It swaps in about:blank and, only while the activity is resumed
         * and not finishing, offers Retry, which reloads currentUrl.
         */
        private void handleLoadError(final WebView webView, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                webView.loadUrl("about:blank");
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Html111218.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                webView.loadUrl(currentUrl);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI in lastUrl before trying, so an about:blank replay targets it again. Any
         * failure to build or start the intent shows a toast and returns false.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = UrlIntents.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Html111218.this.getApplicationContext(), com.bramelio.lagump3letralirik.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Collapses the refresh indicator and flushes cookies. On the blank error page it clears
         * the history, so Back does not step through pages from before the error.
         */
        public final void onPageFinished(WebView view, String url) {
            pageLoading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        /**
         * about:blank is not recorded, so currentUrl keeps the URL that Refresh and Retry reload.
         */
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;
            updateRefreshItem();
        }

        /**
         * Older callback, which gives the failing URL as a string; the request-based overload
         * below passes its URL to the same handler.
         */
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            handleLoadError(webView, failingUrl);
        }

        @TargetApi(24)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            handleLoadError(view, request.getUrl().toString());
        }

        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail)
        {
            // The parameter is view, so webView is the activity's field. The dead view is
            // destroyed and the field nulled. Returning true tells the system the app handled the
            // renderer loss, so the process is not killed. Null checks elsewhere guard against the
            // nulled field.
            if (webView != null)
            {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Both overloads go through handleUrlLoad; true means the app handled the URL and the
         * WebView does not load it.
         */
        @TargetApi(24)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoad(view, request.getUrl());
        }

        /**
         * A null or empty URL is recorded and blocked by returning true.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((url != null) && (!url.equals(""))) {
                return handleUrlLoad(view, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        /**
         * Checks in order: app links, tel, sms/smsto (only when not opening externally), mailto,
         * geo, market, vnd.youtube, then the external-open mode, the webkit asset URL and
         * about:blank. Any other URL is recorded and returns false, so the WebView loads it
         * itself. Each special scheme returns true whether or not an app was found.
         */
        private boolean handleUrlLoad(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            if (UrlUtils.isAppLink(uri)) {
                if (!UrlIntents.openAppLink(Html111218.this, uri)) {
                    Toast.makeText(Html111218.this.getApplicationContext(), getString(R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayName(uri)}), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            if ("tel".equals(scheme)) {
                // tel links open the dialer with the number filled in rather than calling it.
                launchActionForUri("android.intent.action.DIAL", IntentBuilder.prepare(UrlUtils.toDialUri(uri), 5432), com.bramelio.lagump3letralirik.R.string.dialer_not_available);
                return true;
            }
            if (!openExternally && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchIntentForUri(IntentBuilder.prepare(uri, 5432), scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                launchActionForUri("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5418), com.bramelio.lagump3letralirik.R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                launchActionForUri("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5418), com.bramelio.lagump3letralirik.R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                launchActionForUri("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5432), com.bramelio.lagump3letralirik.R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                launchActionForUri("android.intent.action.VIEW", IntentBuilder.prepare(uri, 5383), com.bramelio.lagump3letralirik.R.string.no_app_found_to_open_url);
                return true;
            }
            // In this mode internal URLs load in the WebView and others are converted and sent to
            // another app. If anything throws, the toast names the original URI when it is
            // internal, then the converted URI if conversion succeeded, and otherwise the original
            // URI.
            if (openExternally) {
                Uri externalUri = null;
                String externalUrl = null;
                try {
                    if (UrlUtils.isInternalUrl(uri)) {
                        lastUrl = url;
                        return false;
                    }
                    externalUri = IntentBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();
                    try {
                        UrlIntents.openUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), com.bramelio.lagump3letralirik.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // the link could not be handed over; report the failure below
                }
                if (UrlUtils.isInternalUrl(uri)) {
                    Toast.makeText(getApplicationContext(), getString(com.bramelio.lagump3letralirik.R.string.failed_to_open_url, new Object[]{UrlUtils.formatDisplayName(UrlUtils.getDisplayName(uri))}), Toast.LENGTH_SHORT).show();
                    lastUrl = url;
                    return true;
                }
                if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(com.bramelio.lagump3letralirik.R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayName(externalUri)}), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUrl;
                    return true;
                }
                Toast.makeText(getApplicationContext(), getString(com.bramelio.lagump3letralirik.R.string.failed_to_open_url, new Object[]{UrlUtils.getDisplayName(uri)}), Toast.LENGTH_SHORT).show();
                lastUrl = url;
                return true;
            }
            // Loads without touching lastUrl, so a later about:blank still replays the previous
            // link.
            if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            }
            if ("about:blank".equalsIgnoreCase(url)) {
                // Replay the last URL; non-web schemes are handled again instead of loaded.
                Uri lastUri = Uri.parse(lastUrl);
                boolean handledLastUrl = false;
                if (lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    // The listed schemes are the ones handleUrlLoad sends to other apps, so they
                    // are dispatched again; any other URL is loaded in the WebView.
                    if ((!"andromo".equals(lastScheme)) && (!"tel".equals(lastScheme)) && (!"mailto".equals(lastScheme)) && (!"geo".equals(lastScheme)) && (!"market".equals(lastScheme)) && (!"vnd.youtube".equals(lastScheme)) && (!"sms".equals(lastScheme)) && (!"smsto".equals(lastScheme))) {
                        handledLastUrl = false;
                    } else {
                        handledLastUrl = true;
                    }
                }
                if (handledLastUrl) {
                    handleUrlLoad(view, lastUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }
            lastUrl = url;
            return false;
        }

        /**
         * Like launchIntentForUri but builds a plain intent from the action and URI. A resource id
         * of 0 suppresses the failure toast.
         */
        private boolean launchActionForUri(String action, Uri uri, int errorMessageRes) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorMessageRes != 0) {
                    Toast.makeText(Html111218.this.getApplicationContext(), errorMessageRes, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }
    }
}
