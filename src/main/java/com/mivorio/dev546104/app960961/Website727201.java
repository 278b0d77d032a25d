/*
 * Hosts one WebView screen that opens a bundled asset page named in the launching intent, or the
 * saved WebView state, or a configured start URL. It routes tapped links by scheme to the dialer,
 * mail, maps and other apps. PageClient follows each page load: it updates currentUrl, pageLoading
 * and the refresh spinner, and it swaps failed main-page loads for about:blank plus a retry
 * dialog. ChromeClient grants storage quota and answers geolocation prompts. A prompt waiting on
 * the system permission dialog is held in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it. Pause and resume are forwarded to the WebView by
 * reflection, along with cookie-sync start and stop.
 */
package com.mivorio.dev546104.app960961;

import android.annotation.SuppressLint;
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
import java.lang.reflect.Method;

public class Website727201 extends MivorioActivity {
  /**
   * Assigned in onCreate and set back to null by onRenderProcessGone, which is why later callers
   * check it for null first.
   */
  WebView webView;
  /**
   * Assigned only in onCreateOptionsMenu, so it stays null until the menu exists and the spinner
   * calls skip it.
   */
  MenuItem refreshItem;
  /**
   * -1 means not yet resolved; onCreate fills it from AdTypeResolver only in that case.
   */
  int adType = -1;
  private int lastRequestCode = -1;
  /**
   * URL of the last page started other than about:blank; refresh, the retry button and the error
   * check in showNoConnectionDialog all use it.
   */
  private String currentUrl;
  /**
   * When true, sms links are no longer routed specially, and any non-web URI is converted and
   * handed to another app instead of loading in the WebView.
   */
  private boolean externalLinkMode = false;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu built mid-load can restart the
   * spinner.
   */
  private boolean pageLoading = false;
  private static final int PERMISSION_REQUEST = 1;
  /**
   * Gates both the WebView geolocation setting and prompt handling; while false, every geolocation
   * prompt is denied at once.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag that drives built-in zoom, zoom support, overview mode and wide viewport together.
   */
  private boolean zoomEnabled = true;
  /**
   * Fine and coarse location are requested together, and onRequestPermissionsResult grants only
   * when every result is granted.
   */
  private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
  /**
   * A WebView geolocation prompt that waits on the system permission dialog; stored together with
   * geoOrigin and cleared after the result arrives.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  // True while the activity is in the foreground
  private boolean resumed;

  /**
   * Looks up a public no-argument WebView method by name and calls it. Any lookup or invocation
   * exception is swallowed, so a missing method does nothing; a null webView returns early.
   */
  private void invokeNoArgWebViewMethod(String methodName) {
    if (webView == null) {
      return;
    }

    try {
      Method m = WebView.class.getMethod(methodName);
      m.invoke(webView);
    } catch (NoSuchMethodException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
  }

  /**
   * Swaps the refresh item's view for the indeterminate progress layout; onPageFinished undoes
   * this by setting the action view to null.
   */
  protected final void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website727201_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // helper is the static ThemeHelper declared at the end of the class.
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (adType == -1) {
      adType = AdTypeResolver.getAdType(this);
    }

    setToolbarTitle(R.string.Website727201_activity_title);

    // Initialize cookies
    CookieSyncManager.createInstance(this);

    webView = (WebView)findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new PageClient());

    // Enable javascript on the web view
    webView.getSettings().setJavaScriptEnabled(true);

    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

    // Enable light touches
    webView.getSettings().setLightTouchEnabled(true);

    // Enable database
    webView.getSettings().setDatabaseEnabled(true);
    // Databases are stored under the app's own data directory, built from the package name, for
    // example "/data/data/<package>/databases/".
    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);

    // Enable DOM storage
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and per-WebView third-party cookie acceptance are only called on API 21
    // and above.
    if (Build.VERSION.SDK_INT >= 21) {
      // Allow mixed HTTP/HTTPS images
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

      // Allow 3rd part cookies
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Enable plugins
    if (Build.VERSION.SDK_INT > 7) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Enable zoom
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);

    // Hides the on-screen zoom buttons, while pinch zoom still follows zoomEnabled.
    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);
    // With overview mode and a wide viewport, pages lay out at their viewport width and start
    // zoomed out to fit the screen.
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);
    
    // Intercept downloads
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
        // Downloads are handed to an app that views this URL and MIME type; if none exists,
        // UrlIntents.openUrl gets the bare URL as a fallback.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimetype);

        try {
          startActivity(intent);
        } catch (final ActivityNotFoundException e) {
          UrlIntents.openUrl(webView.getContext(), url);
        }
      }
    });

    // getStringExtra returns null when the extra is absent, so the check below treats null and ""
    // alike.
    String targetPage = "";
    Intent intent = getIntent();
    if (intent != null) {
      targetPage = intent.getStringExtra("com.mivorio.dev546104.app960961.NAVIGATION_PAGE");
    }

    if (targetPage != null && !targetPage.equals("")) {
      String url = "file:///android_asset/" + "Website727201" + targetPage;
      webView.loadUrl(url);
    }
    else {
      // Saved state is restored only when no target page was requested, so an explicit navigation
      // extra takes priority over the restored history.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      }
      else {
          webView.loadUrl(getString(R.string.Website727201_webview_content));
      }
    }

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // onDelayedAdLoad repeats this same load into the same layout.
    AdManager.loadAd(this, adLayout, AdSettings.AdPosition.CONTENT);
  }

  @SuppressLint("NewApi")
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    
    refreshItem = menu.findItem(R.id.refresh);

    // onPageStarted may have run before the menu existed, when refreshItem was still null, so the
    // spinner is started here to catch up.
    if (pageLoading) {
      startRefreshAnimation();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout, AdSettings.AdPosition.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {    
    // Check if this key event was for the "back button" and if there's history
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    } else {
      // If it wasn't the Back key or there's no web page history, use the default handling
      return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh: {
        if (webView != null) {
          // Loading currentUrl rather than reload() means that after an error swapped in
          // about:blank, refresh returns to the failed page instead of the blank one.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          }
          else {
            webView.reload();
          }
        }

        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The WebView is paused and cookie sync stopped; resumed turns false so showNoConnectionDialog
    // will not show a dialog.
    invokeNoArgWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Only a result for this request code, with a geolocation prompt pending, is handled here;
    // every other result goes to the superclass.
    if (requestCode != PERMISSION_REQUEST || geoCallback == null || geoOrigin == null) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return;
    }

    boolean allPermissionsGranted = true;
    // An empty results array counts as denied, and a single denial denies all; for example,
    // [GRANTED, DENIED] gives false.
    if (grantResults.length > 0) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                break;
            }
        }
    } else {
        allPermissionsGranted = false;
    }

    // Notify the user's permission choice to the WebChromeClient geolocation callback
    geoCallback.invoke(geoOrigin, allPermissionsGranted, false);

    // Cleared so that a later permission result cannot answer this origin's prompt again.
    geoCallback = null;
    geoOrigin = null;
  }

  @Override
  public void onResume() {
    super.onResume();

    invokeNoArgWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @SuppressLint("NewApi")
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Save the state of the WebView
    if (webView != null) {
      // Stores the WebView back/forward list in the bundle; onCreate gives it to restoreState when
      // no target page is requested.
      webView.saveState(savedInstanceState);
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

  final class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
        long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page asked for; for example, an estimate of 5 MB raises the
      // quota to 10 MB.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Both fine and coarse permissions must already be granted to answer at once.
        if (ContextCompat.checkSelfPermission(Website727201.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(Website727201.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          // We already have permission, so handle the request immediately
          callback.invoke(origin, true, false);
        }
        else {
            // The callback is kept for onRequestPermissionsResult, or for the rationale dialog's
            // buttons, to answer later.
            geoCallback = callback;
            geoOrigin = origin;

            // If the system suggests an explanation for either permission, a dialog comes first:
            // OK requests the permissions, while Cancel or dismissing denies the prompt right
            // away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Website727201.this, android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website727201.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
              String message = getString(R.string.location_permission_request);

              DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonID) {
                  switch (buttonID) {
                    case DialogInterface.BUTTON_POSITIVE:
                      // Request permission
                      ActivityCompat.requestPermissions(Website727201.this, locationPermissions, PERMISSION_REQUEST);
                      break;

                    case DialogInterface.BUTTON_NEGATIVE:
                      geoCallback.invoke(geoOrigin, false, false);
                      break;

                    default:
                      break;
                  }
                }
              };

              DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                  geoCallback.invoke(geoOrigin, false, false);
                }
              };

              android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Website727201.this);
              android.support.v7.app.AlertDialog c = b.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create();
              c.show();
            }
            else {
                // No explanation needed, so the system permission dialog is requested directly.
                ActivityCompat.requestPermissions(Website727201.this, locationPermissions, PERMISSION_REQUEST);
          }
        }

        return;
      }

      // Geolocation is off: the prompt is denied and the callback is not kept.
      callback.invoke(origin, false, false);
    }
  }

  @SuppressWarnings("deprecation")
  final class PageClient extends WebViewClient {
    /**
     * The URL that was last requested, so that redirects to about:blank can be handled with it
     */
    String lastUrl = "";

    @Override
    public void onLoadResource(WebView view, String url) {
      // Intercept loads
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Removing the action view puts the normal refresh icon back in place of the spinner.
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
      }

      CookieSyncManager.getInstance().sync();

      // Clear history if page redirected to about:blank (i.e. an unhandled URL)
      if (url.equals("about:blank")) {
        // Clearing history here keeps Back from returning to the blank page that replaced an
        // unhandled or failed URL.
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is left out, so currentUrl keeps naming the real page for refresh and retry.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }

      pageLoading = true;
      startRefreshAnimation();
    }

    private void showNoConnectionDialog(final WebView view, final String requestedURL) {
      // Only a failure of the current main page leads to this; errors for other URLs, such as
      // subresources, are ignored. The page is then replaced with about:blank.
      if ((currentUrl != null && currentUrl.equals(requestedURL))) {
        view.loadUrl("about:blank");

        // The dialog is built only while the activity is in front and not finishing.
        if (resumed && !isFinishing()) {
          // Show alert
          android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website727201.this);
          builder.setTitle("No Internet connection");
          builder.setMessage("Please check your connection and try again.");

          builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int choice) {
              if (currentUrl != null) {
                // currentUrl still holds the failed URL, because onPageStarted skips about:blank,
                // so Retry reloads that page.
                view.loadUrl(currentUrl);
              }
            }
          });

          builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int choice) {
              dlg.dismiss();
            }
          });

          android.support.v7.app.AlertDialog alert = builder.create();
          alert.show();
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // This is the older version of the onReceivedError method (deprecated, but still present)
      showNoConnectionDialog(view, failingUrl);
    }

    @Override
    @TargetApi(24)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // This is the newer version of the onReceivedError method
      error.getErrorCode();
      // The API 24 overload passes on the request URL, so both overloads share the same currentUrl
      // check.
      showNoConnectionDialog(view, request.getUrl().toString());
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The dead WebView is destroyed and set to null, so the null checks elsewhere skip it;
        // returning true reports that the app handled the crash.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      // Intercept resource requests
      return super.shouldInterceptRequest(view, url);
    }

    /**
     * lastUrl is recorded before the attempt so an about:blank redirect can replay it. Returns
     * true only when the activity started; any exception shows a toast and returns false.
     */
    private boolean launchExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();

      try {
        // Pass any other intents to the system. This should open the application configured for open the URL
        Intent intent = UrlIntents.buildIntent(uri, scheme);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      }

      return false;
    }

    /**
     * Same pattern as launchExternalIntent, using a plain Intent(action, uri); a message id of 0
     * stops the failure toast.
     */
    private boolean startIntentAction(String action, Uri uri, int relevantErrorMessageId) {
      lastUrl = uri.toString();

      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
        return true;
      }
      catch (Exception e) {
        if (relevantErrorMessageId != 0) {
          Toast.makeText(getApplicationContext(), relevantErrorMessageId, Toast.LENGTH_SHORT).show();
        }
      }

      return false;
    }

    /**
     * Returns the shouldOverrideUrlLoading answer: true means the link was consumed here, false
     * lets the WebView load it. Checks run in order: internal links, fixed schemes, external-link
     * mode, then the default case.
     */
    private boolean handleUrlScheme(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String urlString = uri.toString();

      // Links that are opened directly through UrlIntents
      if (UriUtils.isInternalLink(uri)) {
        // Internal links are always consumed, even when opening fails and only a toast is shown.
        if (!UrlIntents.openUri(Website727201.this, uri)) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
        }

        lastUrl = uri.toString();
        return true;
      }

      if ("tel".equals(scheme)) {
        // tel links become a dial URI and are rewritten before going to ACTION_DIAL; the link is
        // consumed whether or not a dialer starts.
        startIntentAction(Intent.ACTION_DIAL, SchemeIntentBuilder.rewrite(UriUtils.toDialUri(uri), 0x1538), R.string.dialer_not_available);
        return true;
      }
      else if (!externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        launchExternalIntent(SchemeIntentBuilder.rewrite(uri, 0x1538), scheme);
        return true;
      }
      else if ("mailto".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, SchemeIntentBuilder.rewrite(uri, 0x152a), R.string.no_email_clients_configured);
        return true;
      }
      else if ("geo".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, SchemeIntentBuilder.rewrite(uri, 0x152a), R.string.no_app_found_to_open_map_location);
        return true;
      }
      else if ("market".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, SchemeIntentBuilder.rewrite(uri, 0x1538), R.string.no_app_found_to_open_market_link);
        return true;
      }
      else if ("vnd.youtube".equals(scheme)) {
        startIntentAction(Intent.ACTION_VIEW, SchemeIntentBuilder.rewrite(uri, 0x1507), R.string.no_app_found_to_open_url);
        return true;
      }
      else if (externalLinkMode) {
        Uri newUri = null;

        try {
          // Web URIs still load in the WebView even in external-link mode.
          if (UriUtils.isWebUri(uri)) {
            lastUrl = urlString;
            return false;
          }

          // URL will not load correctly in web view. Pass it to the system to find an application capable of opening it.
          newUri = SchemeIntentBuilder.toExternalUri(uri);
          urlString = newUri.toString();

          try {
            UrlIntents.openUrl(view.getContext(), urlString);
          }
          catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }

          lastUrl = urlString;
          return true;
        }
        catch (Exception e) {
          if (UriUtils.isWebUri(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayString(uri))), Toast.LENGTH_SHORT).show();
          }
          else if (newUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(newUri)), Toast.LENGTH_SHORT).show();
          }
          else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayString(uri)), Toast.LENGTH_SHORT).show();
          }

          lastUrl = urlString;
          return true;
        }
      }
      else {
        // Handle regular app URLs
        if ("file:///android_asset/webkit/".equals(urlString)) {
          return false;
        }
        else if ("about:blank".equalsIgnoreCase(urlString)) {
          // Handle redirection to about:blank for unhandled URL protocols
          // If the last URL had a correctly-handled protocol type, call ourself with that URL. Otherwise, load the last URL.
          Uri lastUri = Uri.parse(lastUrl);

          String lastUriScheme = lastUri != null ? lastUri.getScheme() : null;
          // This list matches the schemes handled above, plus "mivorio". A replayed URI with one
          // of these schemes is never about:blank, so the recursive call cannot loop.
          boolean handledLastUrl = "mivorio".equals(lastUriScheme) ||
                  "tel".equals(lastUriScheme) ||
                  "mailto".equals(lastUriScheme) ||
                  "geo".equals(lastUriScheme) ||
                  "market".equals(lastUriScheme) ||
                  "vnd.youtube".equals(lastUriScheme) ||
                  "sms".equals(lastUriScheme) ||
                  "smsto".equals(lastUriScheme);

          if (handledLastUrl) {
            handleUrlScheme(view, lastUri);
          }
          else {
            view.loadUrl(lastUrl);
          }

          return true;
        }

        // Any other URL, such as ordinary http pages, is recorded and loaded by the WebView.
        lastUrl = urlString;
        return false;
      }
    }

    @Override
    @TargetApi(24)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // This is the Nougat version of the shouldOverrideUrlLoading method
      return handleUrlScheme(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // This is the pre-Nougat version of the shouldOverrideUrlLoading method
      if (url == null || url.equals("")) {
        // Null or empty URLs are consumed without loading, and lastUrl takes that same value.
        lastUrl = url;
        return true;
      }

      return handleUrlScheme(view, Uri.parse(url));
    }
  }

  /**
   * Static, so one ThemeHelper is shared by every instance; isParentReachable uses it.
   */
  private static MivorioActivity.ThemeHelper helper = new MivorioActivity.ThemeHelper();
}
