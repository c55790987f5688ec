/*
 * Runs the app as a single WebView pointed at myDomain and keeps the state that the other classes
 * share. onCreate first loads the Firebase token, notification counter, four topic slots and
 * member id from the "settings" preferences into static fields. The messaging service and the
 * JavaScript bridge also read and write those fields. It then wires the WebView to its client, its
 * chrome client and the AndroidAppInterface bridge, and loads either a deep link or the site root.
 * onStart adds the scroll listener that gates pull-to-refresh and onStop removes it, while the
 * pause, resume and stop hooks persist cookies. Back presses and location permission results go to
 * page scripts first.
 */
package ir.mirerex.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that MyJsInterface.getLocation passes to requestPermissions and that
     * onRequestPermissionsResult matches, so both sides must use this same value.
     */
    public static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    /**
     * Host that isAppUrl accepts, together with its subdomains, and the base of the default start
     * page and the update page.
     */
    public static final String myDomain = "shop.example";
    /**
     * Stays null until a token has been stored, and MyJsInterface.checkMember sends nothing to the
     * page while it is null.
     */
    public static String firebaseToken;
    /**
     * Last id given to a notification, mirrored in preferences and advanced by the messaging
     * service.
     */
    public static int notificationId;
    /**
     * Four slots indexed by the page's topicSubscription calls, where "0" marks an empty slot and
     * slot 0 holds "public". split drops the trailing empty piece, so a stored "public,0,0,0,"
     * still yields four entries.
     */
    public static String[] firebaseTopics;
    /**
     * 0 means no member is recorded, and it is reset to 0 whenever a new Firebase token arrives.
     */
    public static int memberId;

    private SwipeRefreshLayout mySwipeRefreshLayout;
    private ViewTreeObserver.OnScrollChangedListener myOnScrollChangedListener;
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the layout is inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        //Main Activity Design
        setContentView(R.layout.activity_main);




        // Must run before the WebView is built, because the bridge and the page callbacks read
        // these static fields.
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        firebaseToken = settings.getString("firebaseToken", null);
        notificationId = settings.getInt("notificationId", 0);
        firebaseTopics = settings.getString("firebaseTopics", "0,0,0,0").split(",");
        memberId = settings.getInt("memberId", 0);




        // On versions before Lollipop this creates the CookieSyncManager instance that
        // pauseCookies, resumeCookies and saveCookies later fetch with getInstance, so it has to
        // come first.
        initCookies();





        /* Main layout - SwipeRefreshLayout */
        mySwipeRefreshLayout = findViewById(R.id.swipeContainer);


        /* Our real browser! :D */
        myWebView = findViewById(R.id.webView);

        /* Our progressbar on top of website */
        ProgressBar myWebViewProgressBar = findViewById(R.id.webViewProgressBar);

        /* Enable JavaScript */
        WebSettings webSettings = myWebView.getSettings();
        // JavaScript is needed for the AndroidAppInterface bridge and for the page functions
        // called from native code, such as onAppBackPressed and getLocation.
        webSettings.setJavaScriptEnabled(true);
        // Geolocation prompts from pages are granted automatically by MyWebChromeClient.
        webSettings.setGeolocationEnabled(true);






        /* Give my application a name */
        webSettings.setUserAgentString("Mirerex-Android-App-v190010009");

        /* Our customized webview client for customize behavior of WebView */
        /* I should pass some objects to my WebView client, so I can control them, so give them in constructor */
        myWebView.setWebViewClient(new MyWebViewClient(this, mySwipeRefreshLayout, myWebView, findViewById(R.id.webViewAddressBar), findViewById(R.id.activity_main), findViewById(R.id.loading_screen)));
        myWebView.setWebChromeClient(new MyWebChromeClient(myWebViewProgressBar));
        // Page scripts reach the bridge as AndroidAppInterface, and only methods marked
        // @JavascriptInterface are callable.
        myWebView.addJavascriptInterface(new MyJsInterface(this, myWebView), "AndroidAppInterface");







        /* Our listener for refreshing our layout when user swipe to down */
        this.mySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myWebView.reload();
            }
        });






        //Getting deep link
        Intent intent = getIntent();
        String action = intent.getAction();
        String anyDeepLink = null;
        if (action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Uri intentUri = intent.getData();
                if (intentUri != null) {
                    anyDeepLink = intentUri.toString().replace("ir.mirerex.app.callback://", "https://");
                }
            }
        }

        // A deep link that fails isAppUrl is not loaded, and the site root is opened instead.
        if (anyDeepLink != null && isAppUrl(anyDeepLink)) {
            //Loading webcontent
            myWebView.loadUrl(anyDeepLink);
        } else {
            myWebView.loadUrl("https://" + myDomain);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        /* Use ViewTreeObserver to prevent problems with onScrollChanged method in conjunction with setOnRefreshListener */
        /* Listen to WebView vertical scrollY and enable or disable swipe to refresh */
        this.mySwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener((myOnScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Refresh is allowed only when the page is scrolled to the top, so a downward
                // swipe in the middle of a page scrolls it instead of reloading.
                if (myWebView.getScrollY() == 0) {
                    mySwipeRefreshLayout.setEnabled(true);
                } else {
                    mySwipeRefreshLayout.setEnabled(false);
                }

            }
        }));
    }

    @Override
    public void onPause() {
        // Cookies are written out before syncing is stopped, so pending changes are not held back
        // while paused.
        saveCookies();
        pauseCookies();
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCookies();
    }

    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().flush();
        // Removes the exact listener instance stored in onStart, so repeated start and stop cycles
        // do not stack listeners.
        this.mySwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(myOnScrollChangedListener);
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same rewriting as in onCreate, but a link that fails isAppUrl is ignored and the current
        // page stays.
        String action = intent.getAction();
        if (action != null) {
            if (action.equalsIgnoreCase(Intent.ACTION_VIEW)) {
                Uri intentUri = intent.getData();
                if (intentUri != null) {
                    String deepLink = intentUri.toString().replace("ir.mirerex.app.callback://", "https://");
                    if (isAppUrl(deepLink)) {
                        //Loading webcontent
                        myWebView.loadUrl(deepLink);
                    }
                }
            }
        }
    }






    @Override
    public void onBackPressed() {

        /* Execute onAppBackPressed() in javascript; unless it returns true,
        go back in the WebView history or close the activity */

        this.myWebView.evaluateJavascript("onAppBackPressed();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                // The result arrives JSON-encoded, so a page function returning true gives "true"
                // and stops native handling. Any other result, such as "null" when nothing is
                // returned, goes back in history or closes the activity.
                if (!s.equalsIgnoreCase("true")) {
                    if (myWebView.canGoBack()) {
                        myWebView.goBack();
                    } else{
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Answers the request made by MyJsInterface.getLocation, and on a grant the page's
            // getLocation is called again.
            case MY_PERMISSIONS_ACCESS_FINE_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, you call method after getting permission
                    this.myWebView.evaluateJavascript("getLocation();", null);
                } else {
                    // On denial or a cancelled request, a dialog with a single dismiss button is
                    // shown.
                    new AlertDialog.Builder(MainActivity.this).setMessage("\u0627\u062c\u0627\u0632\u0647 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0645\u0648\u0642\u0639\u06cc\u062a \u0645\u06a9\u0627\u0646\u06cc \u062a\u0648\u0633\u0637 \u06a9\u0627\u0631\u0628\u0631 \u062f\u0627\u062f\u0647 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.").setNeutralButton("\u062e\u0648\u0627\u0646\u062f\u0645", null).show();
                }
                return;
            }
        }

    private static boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(myDomain) || host.endsWith("." + myDomain);
    }

    @SuppressWarnings("deprecation") // to suppress Android Studios warning on CookieSyncManager
    private void initCookies() {
        // CookieSyncManager is used only before Lollipop, and later versions persist cookies
        // through CookieManager.flush in saveCookies and onStop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.createInstance(this);
    }

    @SuppressWarnings("deprecation") // to suppress Android Studios warning on CookieSyncManager
    private void pauseCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().stopSync();
    }

    @SuppressWarnings("deprecation") // to suppress Android Studios warning on CookieSyncManager
    private void resumeCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().startSync();
    }

    @SuppressWarnings("deprecation") // to suppress Android Studios warning on CookieSyncManager
    private void saveCookies() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) CookieSyncManager.getInstance().sync();
        else CookieManager.getInstance().flush();
    }
}
