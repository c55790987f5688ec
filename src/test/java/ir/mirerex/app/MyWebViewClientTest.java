/*
 * Feeds MainActivity's WebViewClient and WebChromeClient the callbacks a WebView would make and
 * checks what the screen shows. That covers the progress bar, loading screen, main view, refresh
 * spinner, the address bar shown for trust-seal pages, error dialogs and where links go. Each
 * error is followed by onPageFinished, as in a real load, before the dialog is checked. Dialog
 * text is read through dialogMessage, which gives null when no dialog is showing.
 */
package ir.mirerex.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyWebViewClientTest extends StartedApp {

    private WebViewClient client;
    private View mainView, loadingView;
    private EditText addressBar;

    @Before
    public void setUp() {
        start();
        // The client under test is the one MainActivity installed on its WebView.
        client = page.getWebViewClient();
        mainView = activity.findViewById(R.id.activity_main);
        loadingView = activity.findViewById(R.id.loading_screen);
        addressBar = activity.findViewById(R.id.webViewAddressBar);
    }

    @Test
    public void progressAndGoodLoadShowThePage() {
        View progressBar = activity.findViewById(R.id.webViewProgressBar);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        // At 100 the bar hides; a lower value shows it again, together with the loading screen.
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
        page.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, loadingView.getVisibility());

        // A finish with no recorded error reveals the main view, hides the loading screen and
        // stops the refresh spinner.
        client.onPageFinished(webView, "https://shop.example");
        assertEquals(View.VISIBLE, mainView.getVisibility());
        assertEquals(View.GONE, loadingView.getVisibility());
        assertFalse(swipe.isRefreshing());
        assertNull(dialogMessage());
    }

    @Test
    public void failedLoadOfTheOwnSiteShowsTheDialogByNetworkState() {
        // An error on a foreign resource must not disturb the page, so no dialog follows.
        client.onReceivedError(webView, -2, "failed", "https://other.example/ad.js");
        client.onPageFinished(webView, "https://shop.example");
        assertNull(dialogMessage());

        // Host matching ignores case, so an error on the upper-case shop host counts as the own
        // site.
        client.onReceivedError(webView, -2, "failed", "https://SHOP.example/");
        client.onPageFinished(webView, "https://shop.example");
        assertTrue(dialogMessage().startsWith("مشکلی پیش آمده است"));
        assertEquals(View.GONE, mainView.getVisibility());
        assertEquals(View.VISIBLE, loadingView.getVisibility());

        // The positive button reloads; the next clean finish must close the dialog and show the
        // main view again.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, page.getReloadInvocations());
        client.onPageFinished(webView, "https://shop.example");
        assertNull(dialogMessage());
        assertEquals(View.VISIBLE, mainView.getVisibility());

        // With no active network the same error shows a different message; its negative button
        // closes the activity.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.onReceivedError(webView, -2, "failed", "https://shop.example/");
        client.onPageFinished(webView, "https://shop.example");
        assertTrue(dialogMessage().startsWith("دستگاه به اینترنت متصل نیست"));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void certificateErrorShowsTheDialogOnTheOwnSiteAndIsCancelledElsewhere() {
        final boolean[] cancelled = {false};
        // Only cancel is overridden, to record whether the client rejected the connection.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The certificate's values play no part; only the error's URL decides which path is taken.
        SslCertificate certificate = new SslCertificate("a", "b", "c", "d");
        // A certificate error on a foreign host is cancelled without any dialog.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://other.example/"));
        assertTrue(cancelled[0]);
        assertNull(dialogMessage());

        cancelled[0] = false;
        // On the own site the request is left uncancelled and the error dialog is shown instead.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://shop.example/"));
        assertFalse(cancelled[0]);
        assertTrue(dialogMessage().startsWith("مشکلی پیش آمده است"));
    }

    @Test
    public void linksToTheShopAndTrustSealsStayOthersOpenElsewhereAndHostlessAreDropped() {
        // Returning false lets the WebView load the link itself; trust-seal links also show the
        // address bar with the URL percent-decoded, so %26 and %3D appear as & and =.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://trustseal.enamad.ir/?id=1%26code%3Dx"));
        assertEquals(View.VISIBLE, addressBar.getVisibility());
        assertEquals("https://trustseal.enamad.ir/?id=1&code=x", addressBar.getText().toString());
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/cart"));
        assertEquals(View.GONE, addressBar.getVisibility());

        // onPageStarted updates the bar the same way, decoding %20 to a space, and a shop page
        // hides the bar again.
        client.onPageStarted(webView, "https://logo.samandehi.ir/a%20b", null);
        assertEquals("https://logo.samandehi.ir/a b", addressBar.getText().toString());
        client.onPageStarted(webView, "https://shop.example/", null);
        assertEquals(View.GONE, addressBar.getVisibility());

        // Other hosts are handed to an outside app through a VIEW intent and kept out of the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/x"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/x", opened.getDataString());
        // checkActivities makes startActivity fail when nothing resolves the intent; the link must
        // still be consumed without a crash.
        shadowOf(activity.getApplication()).checkActivities(true); // no app opens the link
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.example/x"));

        // A link with no host is consumed and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:shop@shop.example"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
