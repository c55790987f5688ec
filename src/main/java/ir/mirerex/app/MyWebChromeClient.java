/*
 * Shows page load progress on the bar, keeping it visible below 100 and hiding it at 100. It also
 * grants geolocation prompts from any origin without remembering the grant.
 */
package ir.mirerex.app;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class MyWebChromeClient extends WebChromeClient {
    private ProgressBar myWebViewProgressBar;
    public MyWebChromeClient(ProgressBar myWebViewProgressBar) {
        this.myWebViewProgressBar = myWebViewProgressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Shows the bar again when a new load starts after it was hidden.
        if (newProgress < 100 && myWebViewProgressBar.getVisibility() == View.GONE) {
            myWebViewProgressBar.setVisibility(View.VISIBLE);
        }
        myWebViewProgressBar.setProgress(newProgress);
        if (newProgress == 100) {
            myWebViewProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // With allow true and retain false, the grant covers only this request, so the prompt
        // callback fires again next time.
        callback.invoke(origin, true, false);
    }
}
