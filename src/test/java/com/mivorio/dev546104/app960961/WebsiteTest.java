/*
 * Tests the Website727201 screen by calling its WebView's client by hand. open builds the activity
 * through setup and idles the main looper, and client fetches the WebViewClient the activity
 * installed. Each test feeds in page starts, finishes, errors and link URLs. It then checks the
 * last loaded URL, the refresh item, started intents, toasts and dialogs.
 */
package com.mivorio.dev546104.app960961;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The web screen. Robolectric's WebView loads nothing, so the tests play the WebView's part:
 * they call its client as a real WebView would while it loads pages and follows links.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * START is the page a launch from the launcher must load. SECOND is another page in the same
     * asset folder, used as a loaded or linked page.
     */
    private static final String START = "file:///android_asset/Website727201/index.html";
    private static final String SECOND = "file:///android_asset/Website727201/second.html";

    /**
     * setup takes the activity through create, start and resume and makes it visible. Idling then
     * runs posted work, after which the tests expect refreshItem and the first load to be in
     * place.
     */
    private Website727201 open(Intent intent) {
        Website727201 activity = Robolectric.buildActivity(Website727201.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static WebViewClient client(Website727201 activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void launcherOpensTheStartPageAndUpGoesBack() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.screen_list);
        // The row is found by the class name's position in activity_000_screens, so the test
        // follows any reordering of that array. getChildAt needs that row to be laid out.
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf(Website727201.class.getName());
        list.performItemClick(list.getChildAt(position), position, position);
        Website727201 activity = open(shadowOf(launcher).getNextStartedActivity());

        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("Website727201/index.html")) {
            assertTrue(page.read() >= 0);
        }

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshShowsTheSpinnerWhileThePageLoads() {
        Website727201 activity = open(null);
        assertNotNull(activity.refreshItem);
        // onPageStarted must give refreshItem an action view, and onPageFinished must take it
        // away.
        client(activity).onPageStarted(activity.webView, SECOND, null);
        assertNotNull(activity.refreshItem.getActionView());
        client(activity).onPageFinished(activity.webView, SECOND);
        assertNull(activity.refreshItem.getActionView());

        // Refresh loads the page that was last started again.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(SECOND, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void backWalksThePageHistory() {
        Website727201 activity = open(null);
        ShadowWebView webView = shadowOf(activity.webView);
        webView.pushEntryToHistory(START);
        // False means the WebView loads SECOND itself, so the test then pushes SECOND as the next
        // history entry.
        assertFalse(client(activity).shouldOverrideUrlLoading(activity.webView, SECOND));
        webView.pushEntryToHistory(SECOND);

        // The first Back steps from SECOND to START and keeps the screen open. The second Back,
        // with no earlier entry left, finishes the activity.
        pressBack(activity);
        assertEquals(START, activity.webView.getUrl());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        assertTrue(activity.isFinishing());

        // With its page's renderer gone, Back leaves the screen.
        Website727201 crashed = open(null);
        client(crashed).onRenderProcessGone(crashed.webView, null);
        pressBack(crashed);
        assertTrue(crashed.isFinishing());
    }

    private static void pressBack(Website727201 activity) {
        // Sends key down, then key up, as a real key press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksOpenTheirApps() {
        Website727201 activity = open(null);
        // Each row holds a link, its expected intent action and its expected data. tel gives
        // ACTION_DIAL, sms gives ACTION_SENDTO, and the other schemes give ACTION_VIEW. Data is
        // compared after Uri.decode so that encoded characters in the started intent still match.
        String[][] links = {
                {"tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"sms:+15550100?body=Hello", Intent.ACTION_SENDTO, "sms:+15550100?body=Hello"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Greenwich", Intent.ACTION_VIEW, "geo:0,0?q=Greenwich"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:example", Intent.ACTION_VIEW, "vnd.youtube:example"},
        };
        for (String[] link : links) {
            // The link is used as the assertion message to name the failing row. True means the
            // client handled the link instead of letting the WebView load it.
            assertTrue(link[0], client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], Uri.decode(started.getData().toString()));
        }
    }

    @Test
    public void appLinkOpensAPageOfTheSiteInANewScreen() {
        Website727201 activity = open(null);
        // For this link the new screen it starts must load SECOND, the matching page under the
        // site's asset folder.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, "mivorio://Website727201/second.html"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Website727201.class.getName(), started.getComponent().getClassName());

        Website727201 second = open(started);
        assertEquals(SECOND, shadowOf(second.webView).getLastLoadedUrl());
    }

    @Test
    public void linksWithoutAnAppShowWhy() {
        Website727201 activity = open(null);
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. Each
        // link therefore takes the client's no-app path, and the message is checked as the latest
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:+15550100", activity.getString(R.string.dialer_not_available)},
                {"sms:+15550100", activity.getString(R.string.no_app_found_to_open_url)},
                {"mailto:info@example.com", activity.getString(R.string.no_email_clients_configured)},
                {"geo:0,0?q=Greenwich", activity.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", activity.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:example", activity.getString(R.string.no_app_found_to_open_url)},
                {"mivorio://NoSuchScreen", activity.getString(R.string.failed_to_open_url, "mivorio://NoSuchScreen")},
        };
        for (String[] link : links) {
            assertTrue(link[0], client(activity).shouldOverrideUrlLoading(activity.webView, link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedPageOffersRetry() {
        Website727201 activity = open(null);
        client(activity).onPageStarted(activity.webView, SECOND, null);

        // A part of the page that fails is no reason for the dialog.
        client(activity).onReceivedError(activity.webView, request(SECOND + ".css"), error());
        assertNull(ShadowDialog.getLatestDialog());

        // request() always reports the main frame, so the screen tells the page from its parts by
        // URL. Only SECOND, the URL passed to onPageStarted, leads to the dialog.
        client(activity).onReceivedError(activity.webView, request(SECOND), error());
        // A page error clears the WebView to about:blank and shows a dialog. Its positive button
        // loads SECOND again once the looper runs posted work.
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SECOND, shadowOf(activity.webView).getLastLoadedUrl());
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    /**
     * Every request claims to be a main-frame GET with no redirect, gesture or headers; only the
     * URL differs.
     */
    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
