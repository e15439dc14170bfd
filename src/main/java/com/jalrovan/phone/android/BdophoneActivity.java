/*
 * Hosts a website in a WebView, with a menu to scan EAN-13 barcodes, switch between a full and a
 * light site, go home or quit. A stored preference picks the light or full host. It is read at
 * creation, mirrored in the menu checkbox and rewritten when toggled, and it decides which base
 * and search URL each load uses. A scan returns in onActivityResult, which turns the barcode into
 * a search URL. Inner clients drive a progress bar, keep both site hosts inside the WebView, send
 * other links to other apps and ask the user about certificate errors.
 */
package com.jalrovan.phone.android;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.net.URISyntaxException;
import java.util.Collections;

public class BdophoneActivity extends AppCompatActivity {

    private static final String BDOPHONE_URL = "https://www.jalrovan.com/";
    /**
     * The scanned digits are appended as they are, so a scan of 1234567890128 loads BDOPHONE_URL +
     * "album?ean=1234567890128".
     */
    private static final String SEARCH_BDOPHONE_URL = BDOPHONE_URL + "album?ean=";
    private static final String BDOPHONE_LIGHT_URL = "https://phone.jalrovan.com/";
    private static final String SEARCH_BDOPHONE_LIGHT_URL = BDOPHONE_LIGHT_URL + "album.php?ean=";

    /**
     * Bundle key that onSaveInstanceState writes and onCreate reads back to resume the same page.
     */
    private static final String SAVED_STATE_URL = "savedURL";

    /**
     * Mirrors the "pref_light_version" preference and selects the light or full URL pair for home,
     * toggle and search loads.
     */
    private boolean lightVersion;

    private WebView webview;

    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Defaults to false, so without a stored preference the full site is used.
        lightVersion = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("pref_light_version", false);

        // With home and logo shown, tapping the logo arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.jalrovan);
        getSupportActionBar().setDisplayUseLogoEnabled(true);

        // Load content view
        setContentView(R.layout.main);

        // Add webview
        webview = (WebView) findViewById(R.id.webview);
		// Both clients are installed before any load below, so the first page already reports
		// progress and goes through the link rules.
		webview.setWebViewClient(new InsideWebViewClient());
        webview.setWebChromeClient(new InsideWebChromeClient());
        progressBar = (ProgressBar) findViewById(R.id.progressbar);

        // Restore previous state
        if (savedInstanceState != null) {
            // A non-null bundle means the activity is being re-created, for example after
            // rotation, so the saved page is reloaded instead of the home page.
            String url = savedInstanceState.getString(SAVED_STATE_URL);
            webview.loadUrl(url);
        } else {
            // Load default page
            if (lightVersion) {
                webview.loadUrl(BDOPHONE_LIGHT_URL);
            } else {
                webview.loadUrl(BDOPHONE_URL);
            }
        }

        // Enable JavaScript
        webview.getSettings().setJavaScriptEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // Restore checkbox status
        MenuItem lightMenu = menu.findItem(R.id.menuitem_light);
        // The menu is built after onCreate, so the checkbox takes the flag read there rather than
        // its layout default.
        lightMenu.setChecked(lightVersion);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case R.id.menuitem_scan:
            // Launch the barcode reader
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setButtonNoByID(R.string.buttonNo);
            integrator.setButtonYesByID(R.string.buttonYes);
            integrator.setMessageByID(R.string.scanMessage);
            integrator.setTitleByID(R.string.scanTitle);
            // Limits the scanner to EAN-13. The result arrives later in onActivityResult, not
            // here.
            integrator.initiateScan(Collections.singleton("EAN_13"));
            return true;

        case R.id.menuitem_light:
            // A checkable item does not flip itself. After this flip, isChecked is the one value
            // used for the preference, the field and the reload.
            item.setChecked(!item.isChecked());
            // Save the change in preferences
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();
            editor.putBoolean("pref_light_version", item.isChecked());
            editor.apply();
            lightVersion = item.isChecked();
            if (lightVersion) {
                // Switching versions always opens the chosen site's home page and leaves the
                // current page.
                webview.loadUrl(BDOPHONE_LIGHT_URL);
            } else {
                webview.loadUrl(BDOPHONE_URL);
            }
            return true;

        case R.id.menuitem_quit:
            finish();
            return true;

        case android.R.id.home:
            if (lightVersion) {
                webview.loadUrl(BDOPHONE_LIGHT_URL);
            } else {
                webview.loadUrl(BDOPHONE_URL);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Parses the result of barcode scan
        IntentResult scanResult = IntentIntegrator.parseActivityResult(
                requestCode, resultCode, intent);
        if (scanResult != null) {
            Log.d(this.getClass().getName(), scanResult.toString());
            String contents = scanResult.getContents();
            // Null contents, as when the scan is backed out of, shows the no_barcode message.
            if (contents != null) {
                String format = scanResult.getFormatName();
                // Any other or missing format shows unknown_format plus the name. A null name is
                // printed as "null" by string concatenation.
                if (format != null && format.equals("EAN_13")) {
                    if (lightVersion) {
                        webview.loadUrl(SEARCH_BDOPHONE_LIGHT_URL + contents);
                    } else {
                        webview.loadUrl(SEARCH_BDOPHONE_URL + contents);
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.unknown_format) + " " + format,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_barcode, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // Not a scan result: let the parent class handle it
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Receives progress from 0 to 100 and hides the bar at 100. onPageStarted shows it again for
     * the next page.
     */
    private class InsideWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    private class InsideWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load either site itself. Both constants end in "/",
            // so only URLs under those exact hosts match.
            if (url.startsWith(BDOPHONE_URL) || url
                            .startsWith(BDOPHONE_LIGHT_URL)) {
                return false;
            }
            if (url.startsWith("mailto:")) {
                Intent intent;
                try {
                    // A malformed URI or a missing mail app ends in an error toast with the
                    // exception message. Either way true is returned, so the WebView never loads
                    // the mailto link.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    view.getContext().startActivity(intent);
                } catch (URISyntaxException | ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            } else {
                // Otherwise allow the OS to handle it
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(view.getContext(), getString(R.string.error) + e.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Resets the bar and undoes the GONE set when the previous page reached 100.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Reduce margins on results page
            view.loadUrl("javascript:document.getElementById('searchtable')"
                    + ".setAttribute('style', 'max-width: 840px;padding-right: 0px !important;')");
        }

        @Override
        public void onReceivedSslError(WebView view,
                final SslErrorHandler handler, SslError error) {

            Log.d("CHECK", "onReceivedSslError");

            // Prepare dialog elements
            final AlertDialog dialog = new AlertDialog.Builder(BdophoneActivity.this).create();
            // Any primary error code not listed below keeps this generic text.
            String message = getString(R.string.ssl_error_message);
            switch (error.getPrimaryError()) {
            case SslError.SSL_EXPIRED:
                message = getString(R.string.ssl_error_expired);
                break;
            case SslError.SSL_IDMISMATCH:
                message = getString(R.string.ssl_error_idmismatch);
                break;
            case SslError.SSL_NOTYETVALID:
                message = getString(R.string.ssl_error_notyetvalid);
                break;
            case SslError.SSL_UNTRUSTED:
                message = getString(R.string.ssl_error_untrusted);
                break;
            }
            // Each message becomes the specific text, a space, then the question asking whether to
            // continue.
            message += " ";
            message += getString(R.string.ssl_error_continue);
            dialog.setTitle(R.string.ssl_error_title);
            dialog.setMessage(message);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                    getString(R.string.ssl_error_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Continues loading despite the certificate error. The negative button
                            // stops the load instead.
                            handler.proceed();
                        }
                    });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                    getString(R.string.ssl_error_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            handler.cancel();
                        }
                    });
            // Dismissing with back or an outside touch cancels the load, so the handler always
            // gets an answer.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            handler.cancel();
                        }
                    });
            // Open the dialog
            dialog.show();

        }
        
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Save web URL in bundle
        super.onSaveInstanceState(bundle);
        // getUrl is null before any page has loaded. In that case no key is stored.
        if (webview.getUrl() != null) {
            bundle.putString(SAVED_STATE_URL, webview.getUrl());
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only from the first page.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
