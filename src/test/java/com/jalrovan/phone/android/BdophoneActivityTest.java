/*
 * Robolectric tests drive BdophoneActivity through its menu, web view clients, dialogs and back
 * key. They check which URL the web view last loaded, which toasts and dialogs appear, and which
 * intents are started. Each test calls start first, which writes the light-version preference
 * before the activity is built, so the start page follows that saved flag. The scan helper runs a
 * whole round trip, from menu click to returned result. installScanner must run before scan so
 * that some activity answers the scan intent; without it the scan click shows an install dialog
 * instead.
 */
package com.jalrovan.phone.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BdophoneActivityTest {

    private static final String HOME = "https://www.jalrovan.com/";
    private static final String LIGHT = "https://phone.jalrovan.com/";

    private ActivityController<BdophoneActivity> controller;
    private BdophoneActivity activity;
    private WebView webview;

    /**
     * Uses commit rather than apply so the value is written before setup, because the activity
     * reads it while being created; calling this again in one test replaces controller, activity
     * and webview with a fresh instance.
     */
    private void start(boolean light) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_light_version", light).commit();
        controller = Robolectric.buildActivity(BdophoneActivity.class).setup();
        activity = controller.get();
        webview = (WebView) activity.findViewById(R.id.webview);
    }

    private static Menu menu(Activity activity) {
        // The activity's action bar is a support Toolbar, so its menu is read from the toolbar
        // view found by the appcompat action_bar id.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private String url() {
        // Robolectric keeps the URL from the most recent loadUrl call, javascript: URLs included,
        // so this is the last thing loaded rather than necessarily the page on screen.
        return shadowOf(webview).getLastLoadedUrl();
    }

    /**
     * Clicks the scan item, takes the intent it started for a result, and answers it with the
     * fixed content "123" in the given format; a null format puts a null extra. The request is
     * returned so callers can check the action and extras that were sent.
     */
    private IntentForResult scan(int resultCode, String format) {
        shadowOf(activity).clickMenuItem(R.id.menuitem_scan);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, new Intent()
                .putExtra("SCAN_RESULT", "123").putExtra("SCAN_RESULT_FORMAT", format));
        return request;
    }

    private void installScanner() throws Exception {
        // Registers an activity with the SCAN action and the default category, so resolving the
        // scan intent finds a handler.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "Capture");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    @Test
    public void startLoadsHomePageOrLightHomePage() {
        start(false);
        assertEquals(HOME, url());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        // A second start rebuilds the activity with the flag on, which shows the preference is
        // read on each creation.
        start(true);
        assertEquals(LIGHT, url());
    }

    @Test
    public void scanOpensAlbumPage() throws Exception {
        start(false);
        installScanner();
        IntentForResult request = scan(Activity.RESULT_OK, "EAN_13");
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        // The request limits formats to EAN_13, and an EAN_13 result of 123 becomes HOME +
        // "album?ean=123" on the full site or LIGHT + "album.php?ean=123" on the light site.
        assertEquals("EAN_13", request.intent.getStringExtra("SCAN_FORMATS"));
        assertEquals(HOME + "album?ean=123", url());
        start(true);
        installScanner();
        scan(Activity.RESULT_OK, "EAN_13");
        assertEquals(LIGHT + "album.php?ean=123", url());
    }

    @Test
    public void scanErrorsAreShown() throws Exception {
        start(false);
        // No scanner is installed yet, so the click opens a dialog with the scan title and message
        // instead of starting an activity.
        shadowOf(activity).clickMenuItem(R.id.menuitem_scan);
        ShadowAlertDialog install = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.scanTitle), install.getTitle());
        assertEquals(activity.getString(R.string.scanMessage), install.getMessage());
        installScanner();
        // An unsupported format such as QR_CODE is shown as the unknown-format text, a space, then
        // the format; a cancelled result gives the no-barcode toast.
        scan(Activity.RESULT_OK, "QR_CODE");
        assertEquals(activity.getString(R.string.unknown_format) + " QR_CODE", ShadowToast.getTextOfLatestToast());
        scan(Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.no_barcode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lightVersionTogglesAndIsSaved() {
        start(false);
        // performIdentifierAction runs the item's handler as a click would: it checks the item and
        // loads the light start page at once.
        menu(activity).performIdentifierAction(R.id.menuitem_light, 0);
        assertTrue(menu(activity).findItem(R.id.menuitem_light).isChecked());
        assertEquals(LIGHT, url());
        // A second activity built afterwards already shows the item checked, so the toggle was
        // saved to preferences and not only kept in memory.
        Activity next = Robolectric.setupActivity(BdophoneActivity.class);
        assertTrue(menu(next).findItem(R.id.menuitem_light).isChecked());
        menu(activity).performIdentifierAction(R.id.menuitem_light, 0);
        assertEquals(HOME, url());
    }

    @Test
    public void quitFinishes() {
        start(false);
        shadowOf(activity).clickMenuItem(R.id.menuitem_quit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeLoadsChosenSite() {
        start(true);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(LIGHT, url());
    }

    @Test
    public void linksStayOrLeave() {
        start(false);
        WebViewClient client = shadowOf(webview).getWebViewClient();
        // Pages on either site stay in the web view (false), while other links and mailto are
        // handed to an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(webview, HOME + "album?id=1"));
        assertFalse(client.shouldOverrideUrlLoading(webview, LIGHT + "news.php"));
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://example.org/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webview, "mailto:info@jalrovan.com"));
        assertEquals("mailto:info@jalrovan.com", shadowOf(activity).getNextStartedActivity().getDataString());
        // With checkActivities on, an intent that no activity resolves cannot start, and the
        // activity shows an error toast instead; the count of 2 means geo:0,0 failed the same way.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webview, "mailto:info@jalrovan.com");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error)));
        assertTrue(client.shouldOverrideUrlLoading(webview, "geo:0,0"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void pageLoadShowsProgressAndRunsScript() {
        start(false);
        ProgressBar progress = (ProgressBar) activity.findViewById(R.id.progressbar);
        // Progress 100 hides the bar, and onPageStarted shows it again reset to 0.
        shadowOf(webview).getWebChromeClient().onProgressChanged(webview, 100);
        assertEquals(View.GONE, progress.getVisibility());
        shadowOf(webview).getWebViewClient().onPageStarted(webview, HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(0, progress.getProgress());
        // When a page finishes, the activity loads a javascript: URL that works on the element
        // with id searchtable, so that becomes the last loaded URL.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, HOME);
        assertTrue(url().startsWith("javascript:document.getElementById('searchtable')"));
    }

    @Test
    public void sslErrorAsksToProceedOrCancel() {
        start(false);
        // The handler logs each call, so the order of proceed and cancel can be checked after the
        // loop.
        final StringBuilder calls = new StringBuilder();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { calls.append("proceed "); }
            @Override public void cancel() { calls.append("cancel "); }
        };
        // errors and messages are parallel arrays: the code at index i must produce the message at
        // index i, and SSL_DATE_INVALID maps to the general message.
        int[] errors = {SslError.SSL_EXPIRED, SslError.SSL_IDMISMATCH, SslError.SSL_NOTYETVALID,
                SslError.SSL_UNTRUSTED, SslError.SSL_DATE_INVALID};
        int[] messages = {R.string.ssl_error_expired, R.string.ssl_error_idmismatch,
                R.string.ssl_error_notyetvalid, R.string.ssl_error_untrusted, R.string.ssl_error_message};
        for (int i = 0; i < errors.length; i++) {
            shadowOf(webview).getWebViewClient().onReceivedSslError(webview, handler,
                    new SslError(errors[i], (SslCertificate) null));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.ssl_error_title), ((TextView) dialog
                    .findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals(activity.getString(messages[i]) + " " + activity.getString(R.string.ssl_error_continue),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // Even indexes press the positive button and odd ones the negative, so five dialogs
            // give proceed, cancel, proceed, cancel, proceed; idling the main looper runs the
            // queued click work before the next dialog.
            dialog.getButton(i % 2 == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("proceed cancel proceed cancel proceed ", calls.toString());
    }

    @Test
    public void rotationReloadsShownPage() {
        start(false);
        webview.loadUrl(HOME + "album?ean=1");
        // recreate destroys and rebuilds the activity as a rotation would, and the new web view
        // must reload the page shown before rather than the start page.
        controller.recreate();
        assertEquals(HOME + "album?ean=1",
                shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenFinishes() {
        start(false);
        // With two history entries, the first back press goes back in the web view and keeps the
        // activity open; the second press finishes it.
        shadowOf(webview).pushEntryToHistory(HOME);
        shadowOf(webview).pushEntryToHistory(HOME + "album?ean=1");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webview).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
