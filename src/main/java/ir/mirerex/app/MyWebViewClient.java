/*
 * Decides where WebView navigation goes and what the screen shows after a load. Links to the own
 * site host or to the two trust seal hosts load in place, and any other host is handed to an
 * external app through an ACTION_VIEW intent. Errors for the own host, or for a URL with no host,
 * clear the webViewSuccess flag. onPageFinished reads that flag to swap the main view for the
 * loading view and show a blocking dialog, whose retry button resets the flag and reloads. The
 * address bar shows the decoded URL for trust seal pages and is hidden for other hosts.
 */
package ir.mirerex.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MyWebViewClient extends WebViewClient {

    /**
     * Starts true and is set back to true only by the dialog's retry button, so a load with no
     * reported error keeps the main view.
     */
    private boolean webViewSuccess;
    private Context context;
    private SwipeRefreshLayout mySwipeRefreshLayout;
    private WebView myWebView;
    private EditText myWebViewAddressBar;
    /**
     * mainView holds the page and loadingView replaces it while a load has failed; the code always
     * changes the two together.
     */
    private View mainView, loadingView;

    public MyWebViewClient(Context context, SwipeRefreshLayout mySwipeRefreshLayout, WebView myWebView, EditText myWebViewAddressBar, View mainView, View loadingView){
        this.context = context;
        this.webViewSuccess = true;
        this.mySwipeRefreshLayout = mySwipeRefreshLayout;
        this.myWebView = myWebView;
        this.myWebViewAddressBar = myWebViewAddressBar;
        this.mainView = mainView;
        this.loadingView = loadingView;
    }

    /**
     * Returns true only when a ConnectivityManager exists and its active network is connected; a
     * missing manager or no active network gives false.
     */
    private static boolean isNetworkStatusAvialable (Context context) {
        boolean isAvailable = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                isAvailable = true;
            }
        }

        return isAvailable;
    }

    /**
     * errorType 0 selects the no-connection message and any other value the generic one; back
     * presses and outside taps can't close the dialog, so the user must retry or exit.
     */
    private void errDialog(int errorType) {
        String msg = errorType == 0 ?
                "دستگاه به اینترنت متصل نیست. لطفا پس از بررسی اتصال اینترنت دوباره امتحان نمائید."
                : "مشکلی پیش آمده است. در صورت تکرار لطفا پس از اطمینان از برقراری اتصال اینترنت دستگاه، دوباره برنامه را اجرا نمائید.";
        new AlertDialog.Builder(context)
                .setCancelable(false)
                .setMessage(msg)
                .setPositiveButton("بررسی دوباره", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Reset before reloading so the next onPageFinished judges only the new
                        // load; any own-host error during it clears the flag again.
                        webViewSuccess = true;
                        myWebView.reload();
                    }
                })
                .setNegativeButton("خروج", new DialogInterface.OnClickListener() {
                    // Casts the constructor's context to Activity, so a context of any other kind
                    // throws ClassCastException here.
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity)context).finish();
                    }
                }).show();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
        // Failures from resources on other hosts are ignored, so a broken third-party image does
        // not mark the page as failed.
        Uri failingUri = Uri.parse(failingUrl);
        if (failingUri.getHost() == null || failingUri.getHost().equalsIgnoreCase("shop.example"))
            webViewSuccess = false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr){
        // Applies the same host rule as the legacy overload, reading the URL from the request.
        Uri failingUri = req.getUrl();
        if (failingUri.getHost() == null || failingUri.getHost().equalsIgnoreCase("shop.example"))
            webViewSuccess = false;
    }

    // Certificate errors on the own site show the error dialog; on other hosts the request is refused
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError sslErr){
        Uri url = Uri.parse(sslErr.getUrl());
        if (url.getHost() == null || url.getHost().equalsIgnoreCase("shop.example")) {
            // Hides the page before showing the dialog, and leaves the flag as it is; the dialog's
            // retry starts a fresh attempt.
            mainView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            errDialog(-1);
        }
        else
            sslHandler.cancel();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon){
        Uri uri = Uri.parse(url);
        if (uri.getHost() != null){
            String host = uri.getHost().toLowerCase();
            // Runs an exact-match regex on the lowercased host, so only the two trust seal hosts
            // turn the address bar on.
            if (host.matches("^trustseal\\.enamad\\.ir$|^logo\\.samandehi\\.ir$")) {
                try {
                    // Decodes percent escapes for display, for example %20 becomes a space; if
                    // decoding throws, the raw URL is kept.
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                myWebViewAddressBar.setText(url);
                myWebViewAddressBar.setVisibility(View.VISIBLE);
            } else {
                // Hides the bar for any other host, while a URL with no host leaves it as it was.
                if (myWebViewAddressBar.getVisibility() == View.VISIBLE) myWebViewAddressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url){
        // Stops the pull-to-refresh spinner whether the load succeeded or failed.
        mySwipeRefreshLayout.setRefreshing(false);
        if (!webViewSuccess) {
            if (mainView.getVisibility() == View.VISIBLE) {
                mainView.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            }
            // A connected network gives -1 and the generic message, and a disconnected one gives 0
            // and the no-connection message.
            if (isNetworkStatusAvialable(context.getApplicationContext())) errDialog(-1);
            else errDialog(0);
        } else {
            // Restores the page only when the loading view is showing, for example after a retried
            // load succeeds.
            if (loadingView.getVisibility() == View.VISIBLE) {
                mainView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
        saveCookies();
    }

    @SuppressWarnings("deprecation")
    private void saveCookies(){
        // CookieSyncManager is deprecated from Lollipop on, so the explicit sync runs only on
        // older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself, and true means handleUri has dealt
        // with it.
        return handleUri(Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        // Used on API 24 and later; both overloads delegate to handleUri so the routing rules stay
        // the same.
        return handleUri(req.getUrl());
    }

    // The own site and the trust seal pages stay in the WebView; other links open in an external app
    private boolean handleUri(Uri uri) {
        // A URI without a host skips both branches and reaches return true, so the WebView does
        // not load it and no app is started.
        if (uri.getHost() != null){
            String host = uri.getHost().toLowerCase();
            if (host.matches("^shop.example$|^trustseal\\.enamad\\.ir$|^logo\\.samandehi\\.ir$")) {
                if (host.matches("^trustseal\\.enamad\\.ir$|^logo\\.samandehi\\.ir$")) {
                    String url;
                    try {
                        url = URLDecoder.decode(uri.toString(), "UTF-8");
                    } catch (UnsupportedEncodingException ignored) {
                        url = uri.toString();
                    }
                    myWebViewAddressBar.setText(url);
                    myWebViewAddressBar.setVisibility(View.VISIBLE);
                } else {
                    if (myWebViewAddressBar.getVisibility() == View.VISIBLE)
                        myWebViewAddressBar.setVisibility(View.GONE);
                }
                // false keeps the allowed host inside the WebView.
                return false;
            } else {
                // Any other host goes to whichever app handles ACTION_VIEW for it, and the true
                // below stops the WebView from loading it as well.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // No installed app opens the link, so it stays unopened.
                }
            }
        }
        return true;
    }

}
