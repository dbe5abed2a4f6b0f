/*
 * Hosts a WebView that shows HTML pages, inside a toolbar activity with an ad slot. onCreate
 * configures the WebView and attaches a chrome client for storage quota and geolocation prompts
 * and a view client that routes navigation. It then picks the first page from an intent extra,
 * saved state or a string resource. For each URL the view client decides whether the WebView loads
 * it or an external app gets an intent, and it records what it handed off in lastUrl so a later
 * about:blank navigation can replay it. Load errors on the current page blank the view and offer a
 * retry of currentUrl, while lifecycle callbacks pause and resume the WebView and cookie syncing.
 */
package com.bramelio.lagump3letralirik;

import android.Manifest;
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
import android.view.MenuInflater;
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

public class Html113317 extends AndromoActivity {
   /**
    * Both location permissions are requested together with request code 1, the code that
    * onRequestPermissionsResult matches.
    */
   private static String[] locationPermissions = {
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.ACCESS_COARSE_LOCATION
   };
   /**
    * Static, so one checker is shared by every instance of this activity; isParentReachable
    * queries it.
    */
   private static ActivityHelper reachabilityChecker = new ActivityHelper();

   WebView webView;
   MenuItem refreshItem;
   /**
    * Last page URL that started loading other than about:blank. Refresh and the error retry reload
    * it, so they still reach the real page after the view has been blanked.
    */
   private String currentUrl;
   /**
    * True between onResume and onPause. handleLoadError uses it so the retry dialog only appears
    * while the activity is in the foreground.
    */
   private boolean cookieSyncActive;
   int themeResId = -1;

   private int lastRequestCode = -1;

   private boolean fallbackLinkHandling = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restore the
    * refresh item's state if the menu is built mid-load.
    */
   private boolean pageLoading = false;

   private boolean geolocationEnabled = false;
   private boolean zoomEnabled = true;
   /**
    * A geolocation request parked while the runtime permission prompt is out. It is answered and
    * cleared in onRequestPermissionsResult.
    */
   private GeolocationPermissions.Callback pendingLocationCallback = null;
   private String pendingLocationOrigin = null;

   /**
    * Calls a public no-argument WebView method by name through reflection. It does nothing when
    * webView is null, which happens after the renderer is lost, and any lookup or invocation
    * exception is swallowed.
    */
   private void invokeWebViewMethod(String methodName) {
      if (webView != null) {
         try {
            WebView.class.getMethod(methodName).invoke(webView);
         } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
         }
      }
   }

   /**
    * Expands the refresh item's action view while a page loads; onPageFinished collapses it again.
    * It is a no-op until the options menu has been created.
    */
   protected final void updateRefreshItem() {
      if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Html113317_activity_title);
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
      return reachabilityChecker.isReachable(this, "material");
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
      // Resolved only while still at its -1 sentinel, so a value already set is not looked up
      // again.
      if (themeResId == -1) {
         themeResId = AppNameResolver.getAppNameResId(this);
      }

      setToolbarTitle(R.string.Html113317_activity_title);

      // Must run before any CookieSyncManager.getInstance() call in onResume, onPause or
      // onPageFinished.
      CookieSyncManager.createInstance(this);

      webView = (WebView) findViewById(R.id.webView1);

      webView.setWebChromeClient(new ArchiveChromeClient());
      if (geolocationEnabled) {
         webView.getSettings().setGeolocationEnabled(true);
      }

      webView.setWebViewClient(new ArchiveWebViewClient());

      webView.getSettings().setJavaScriptEnabled(true);
      webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
      webView.getSettings().setLightTouchEnabled(true);
      webView.getSettings().setDatabaseEnabled(true);
      // Points WebView database storage at the app's own databases directory under its package
      // data folder.
      webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
      webView.getSettings().setDomStorageEnabled(true);

      // On API 21 and later, mixed HTTP content on HTTPS pages is handled in compatibility mode
      // and third-party cookies are accepted for this view.
      if (Build.VERSION.SDK_INT >= 21) {
         webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      }
      if (Build.VERSION.SDK_INT > 7) {
         webView.getSettings().setPluginState(WebSettings.PluginState.ON);
      }

      // All four zoom-related settings follow zoomEnabled, while the on-screen zoom buttons stay
      // hidden so only pinch zoom is offered.
      webView.getSettings().setBuiltInZoomControls(zoomEnabled);
      webView.getSettings().setDisplayZoomControls(false);
      webView.getSettings().setSupportZoom(zoomEnabled);
      webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
      webView.getSettings().setUseWideViewPort(zoomEnabled);

      // Downloads are handed to whichever app views the URL with its MIME type. If none exists,
      // the plain URL is opened instead.
      webView.setDownloadListener(new DownloadListener() {
         @Override
         public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            final Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
            downloadIntent.setDataAndType(Uri.parse(url), mimetype);
            try {
               startActivity(downloadIntent);
            } catch (ActivityNotFoundException e) {
               UrlIntents.openUrl(webView.getContext(), url);
            }
         }
      });

      String startPage = "";
      final Intent intent = getIntent();
      if (intent != null) {
         startPage = intent.getStringExtra("com.bramelio.lagump3letralirik.NAVIGATION_PAGE");
      }
      if (startPage != null && !startPage.equals("")) {
         final String newUrl = "file:///android_asset/Html113317" + startPage;
         webView.loadUrl(newUrl);
      } else if (savedInstanceState != null) {
         webView.restoreState(savedInstanceState);
      } else {
         webView.loadUrl(getString(R.string.Html113317_webview_content));
      }

      final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adContainer, AdConfig.AdPosition.DEFAULT);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater menuInflater = getMenuInflater();

      menuInflater.inflate(R.menu.webview_options_menu, menu);
      // The options menu can be built after a page has already started loading, so the loading
      // state is applied here as well as in onPageStarted.
      refreshItem = menu.findItem(R.id.refresh);

      if (pageLoading) {
         updateRefreshItem();
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      final LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadAd(this, adContainer, AdConfig.AdPosition.DEFAULT);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   // Handles the hardware Back key
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back steps through the WebView history first and only leaves the activity when there is
      // nothing to go back to. It also falls through when the renderer was lost and webView is
      // null.
      if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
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
               // Loading currentUrl instead of reload() matters after an error, when the view
               // shows about:blank and reload() would only reload the blank page.
               if (currentUrl != null) {
                  webView.loadUrl(currentUrl);
               }
               else {
                  webView.reload();
               }
            }
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      invokeWebViewMethod("onPause");
      // Stops cookie syncing and clears the foreground flag, so handleLoadError shows no dialog
      // while paused.
      CookieSyncManager.getInstance().stopSync();
      cookieSyncActive = false;
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Handles only results for the geolocation request code while a prompt is pending;
      // everything else goes to the superclass.
      if ((requestCode == 1) && (pendingLocationCallback != null) && (pendingLocationOrigin != null)) {
         boolean permissionsGranted = true;
         // An empty result array means the request was interrupted, so it counts as denied.
         // Otherwise every entry must be granted, and a single denial among the two permissions
         // refuses location.
         if (grantResults.length > 0) {
            for (int permissionResultCode : grantResults) {
               if (permissionResultCode != PackageManager.PERMISSION_GRANTED) {
                  permissionsGranted = false;
                  break;
               }
            }
         }
         else {
            permissionsGranted = false;
         }

         // The final false asks WebView not to remember the decision for this origin, so it will
         // ask again next time.
         pendingLocationCallback.invoke(pendingLocationOrigin, permissionsGranted, false);
         pendingLocationCallback = null;
         pendingLocationOrigin = null;
      }
      else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   @Override
   public void onResume() {
      super.onResume();
      invokeWebViewMethod("onResume");
      CookieSyncManager.getInstance().startSync();
      cookieSyncActive = true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (webView != null) {
         // Stores the WebView's back/forward list in the bundle so onCreate can restore it.
         webView.saveState(outState);
      }
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.webview_main);
   }

   final class ArchiveChromeClient extends WebChromeClient {
      @Override
      public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                          long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
         // Grants a new quota of twice the estimated size: an estimate of 5 MB yields 10 MB,
         // giving the database room to grow before asking again.
         quotaUpdater.updateQuota(estimatedSize * 2);
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
         // With geolocation disabled every origin is refused at once. Otherwise the page gets
         // location directly when both permissions are already held.
         if (geolocationEnabled) {
            if ((ContextCompat.checkSelfPermission(Html113317.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
               (ContextCompat.checkSelfPermission(Html113317.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
               callback.invoke(origin, true, false);
            } else {
               pendingLocationCallback = callback;
               pendingLocationOrigin = origin;

               // When neither permission needs an explanation, the system prompt is shown
               // directly. Otherwise a dialog explains first, and its OK button triggers the same
               // request.
               if (!ActivityCompat.shouldShowRequestPermissionRationale(Html113317.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                  !ActivityCompat.shouldShowRequestPermissionRationale(Html113317.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                  ActivityCompat.requestPermissions(Html113317.this, locationPermissions, 1);
               } else {
                  final String message = getString(R.string.location_permission_request);

                  // One listener serves both buttons: OK requests the permissions and Cancel
                  // refuses the parked origin.
                  final DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Html113317.this, locationPermissions, 1);
                              break;
                           case DialogInterface.BUTTON_NEGATIVE:
                              pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                              break;
                        }
                     }
                  };

                  // Dismissing the dialog without pressing a button also refuses location for the
                  // parked origin.
                  final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingLocationCallback.invoke(pendingLocationOrigin, false, false);
                     }
                  };

                  final android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Html113317.this)
                     .setMessage(message).setPositiveButton(android.R.string.ok, buttonHandler).setNegativeButton(android.R.string.cancel, buttonHandler).setOnCancelListener(cancelListener);
                  alert.create().show();
               }
            }
         } else {
            callback.invoke(origin, false, false);
         }
      }
   }

   final class ArchiveWebViewClient extends WebViewClient {
      String lastUrl = "";

      /**
       * Acts only when the error is for the page's own URL. Errors for subresources, which the API
       * 23+ callback also reports, leave the page in place.
       */
      private void handleLoadError(final WebView view, String failingUrl) {
         if ((currentUrl != null) && currentUrl.equals(failingUrl)) {
            // Hide current page
            view.loadUrl("about:blank");

            // Prompt for retry
            if (cookieSyncActive && !isFinishing()) {
               // The retry button reloads currentUrl. It still points at the failed page, because
               // onPageStarted ignores the about:blank load used to hide it.
               final android.support.v7.app.AlertDialog.Builder alertBuilder           = new android.support.v7.app.AlertDialog.Builder(Html113317.this);
               alertBuilder.setTitle("No Internet connection");
               alertBuilder.setMessage("Please check your connection and try again.");
               alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     if (currentUrl != null) {
                        view.loadUrl(currentUrl);
                     }
                  }
               });
               alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                  }
               });
               alertBuilder.create().show();
            }
         }
      }

      /**
       * Records the URL before launching. On any failure it shows a toast and returns false, which
       * the one caller here ignores.
       */
      private boolean launchExternalIntent(Uri url, String starterType) {
         lastUrl = url.toString();

         try {
            Intent i = UrlIntents.createIntent(url, starterType);
            startActivity(i);
            return true;
         } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            return false;
         }
      }

      /**
       * Returning true stops the WebView from loading the URL; false lets it load. The checks run
       * in a fixed order: app links first, then one dedicated scheme handler after another, then
       * the fallback branch, and finally the asset and about:blank special cases.
       */
      private boolean handleUrlOverride(final WebView view, final Uri url) {
         String scheme = url.getScheme();
         final String urlString = url.toString();

         if (UrlUtils.isAppLink(url)) {
            if (!UrlIntents.openAppLink(Html113317.this, url)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
            }

            lastUrl = url.toString();

            return true;
         }
         else if ("tel".equals(scheme)) {
            // Phone links open the dialer with the number rather than placing a call.
            startIntentAction(Intent.ACTION_DIAL, IntentBuilder.prepare(UrlUtils.toDialUri(url), 5432), R.string.dialer_not_available);
            return true;
         }
         else if (!fallbackLinkHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
            // For sms, allow fallback handling to take care of it
            launchExternalIntent(IntentBuilder.prepare(url, 5432), scheme);
            return true;
         }
         else if ("mailto".equals(scheme)) {
            startIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepare(url, 5418), R.string.no_email_clients_configured);
            return true;
         }
         else if ("geo".equals(scheme)) {
            startIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepare(url, 5418), R.string.no_app_found_to_open_map_location);
            return true;
         }
         else if ("market".equals(scheme)) {
            startIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepare(url, 5432), R.string.no_app_found_to_open_market_link);
            return true;
         }
         else if ("vnd.youtube".equals(scheme)) {
            startIntentAction(Intent.ACTION_VIEW, IntentBuilder.prepare(url, 5383), R.string.no_app_found_to_open_url);
            return true;
         }
         else if (fallbackLinkHandling) {
            Uri intentUrl = null;
            String intentUriString = null;
            try {
               if (UrlUtils.isInternalUrl(url)) {
                  lastUrl = urlString;
                  return false;
               }

               intentUrl = IntentBuilder.toExternalUri(url);
               intentUriString = intentUrl.toString();

               try {
                  UrlIntents.openUrl(view.getContext(), intentUriString);
               }
               catch (final ActivityNotFoundException e) {
                  Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
               }
               lastUrl = intentUriString;
               return true;
            } catch (Exception e) {
               // Could not parse or open url
            }

            // Reached only when something above threw. Each case shows a failure toast, and every
            // path through here returns true.
            if (UrlUtils.isInternalUrl(url)) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayName(UrlUtils.getDisplayName(url))), Toast.LENGTH_SHORT).show();
            }
            else if (intentUrl != null) {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(intentUrl)), Toast.LENGTH_SHORT).show();
               lastUrl = intentUriString;
               return true;
            }
            else {
               Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayName(url)), Toast.LENGTH_SHORT).show();
            }
            lastUrl = urlString;
            return true;
         }

         // This exact asset URL is always left for the WebView to load.
         if ("file:///android_asset/webkit/".equals(urlString)) {
            return false;
         }
         else if ("about:blank".equalsIgnoreCase(urlString)) {
            final Uri lastUri = Uri.parse(lastUrl);
            boolean isLocalScheme = false;

            if (null != lastUri) {
               final String lastScheme = lastUri.getScheme();
               isLocalScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme);
            }

            if (isLocalScheme) {
               handleUrlOverride(view, lastUri);
            }
            else {
               view.loadUrl(lastUrl);
            }

            return true;
         }

         // Any other URL is recorded and loaded by the WebView itself.
         lastUrl = urlString;
         return false;
      }

      /**
       * Records the URI first so an about:blank replay can repeat it. An error resource of 0
       * suppresses the toast when no app can handle the intent.
       */
      private boolean startIntentAction(String action, Uri myUri, int errorMessageResource) {
         lastUrl = myUri.toString();

         try {
            Intent i = new Intent(action, myUri);
            startActivity(i);
            return true;
         } catch (Exception e) {
            // Can't launch, show an error
            if (errorMessageResource != 0) {
               Toast.makeText(getApplicationContext(), errorMessageResource, Toast.LENGTH_SHORT).show();
            }
            return false;
         }
      }

      @Override
      public void onLoadResource(WebView view, String url) {
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         // Collapses the refresh indicator, then flushes cookies to storage after every page.
         pageLoading = false;
            if (refreshItem != null) {
               android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
         }
         CookieSyncManager.getInstance().sync();

         // After the blank page shown on an error, history is cleared so Back does not step onto
         // the failed entry.
         if (url.equals("about:blank")) {
            view.clearHistory();
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         // Every load, including about:blank, marks the page as loading, but only real pages
         // replace currentUrl.
         if (!url.equals("about:blank"))
            currentUrl = url;

         pageLoading = true;
         updateRefreshItem();
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Pre-API 23 error callback. Both variants converge on handleLoadError with the failing
         // URL as a string.
         handleLoadError(view, failingUrl);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
         error.getErrorCode();

         // The error object is not used for the decision; only the request URL is compared with
         // currentUrl.
         handleLoadError(view, request.getUrl().toString());
      }

      @Override
      public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
         // The WebView renderer process is gone: destroy and drop the activity's WebView.
         // Returning true keeps the host app from being killed.
         if (Html113317.this.webView != null) {
            // Destroying and nulling the field leaves every later webView access guarded by a null
            // check, so lifecycle and menu calls become no-ops.
            Html113317.this.webView.destroy();
            Html113317.this.webView = null;
         }

         return true;
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
         // Passes every request through to the default handling without intercepting anything.
         return super.shouldInterceptRequest(view, url);
      }

      @TargetApi(Build.VERSION_CODES.N)
      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
         // API 24+ variant. It passes the request's Uri straight to the shared routing.
         return handleUrlOverride(view, request.getUrl());
      }

      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
         // A null or empty URL is consumed without loading anything, and lastUrl is set to that
         // same value.
         if ((null == url) || url.equals("")) {
            lastUrl = url;
            return true;
         }

         return handleUrlOverride(view, Uri.parse(url));
      }
   }
}
