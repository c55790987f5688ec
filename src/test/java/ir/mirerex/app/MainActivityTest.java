/*
 * Drives MainActivity through the shared StartedApp harness and checks it from outside. It covers
 * saved settings copied into MainActivity's static fields at start, the WebView's setup, and which
 * page loads for launcher and deep-link intents. It also covers the swipe-to-refresh wiring and
 * the back button's round trip through the page's script. Each test starts a fresh activity, then
 * reads the shadow WebView's record of loaded URLs, reloads, back steps and evaluated scripts.
 */
package ir.mirerex.app;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ViewTreeObserver;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends StartedApp {

    /**
     * Wraps a URI in a VIEW intent, the way the system delivers a tapped link.
     */
    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void startRestoresSettingsAndLoadsTheShop() {
        // The stored topics string is comma-separated; the test expects it split into four slots,
        // in order, into MainActivity.firebaseTopics.
        settings().edit()
                .putString("firebaseToken", "tok").putInt("notificationId", 5)
                .putString("firebaseTopics", "public,news,0,0").putInt("memberId", 7).commit();
        start();
        assertEquals("tok", MainActivity.firebaseToken);
        assertEquals(5, MainActivity.notificationId);
        assertArrayEquals(new String[]{"public", "news", "0", "0"}, MainActivity.firebaseTopics);
        assertEquals(7, MainActivity.memberId);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("Mirerex-Android-App-v190010009", webView.getSettings().getUserAgentString());
        assertTrue(page.getWebViewClient() instanceof MyWebViewClient);
        assertTrue(page.getWebChromeClient() instanceof MyWebChromeClient);
        assertTrue(bridge() != null);
        // With a launcher intent and no data, the expected first load is the shop's home address.
        assertEquals("https://shop.example", page.getLastLoadedUrl());
    }

    @Test
    public void deepLinkOpensTheShopPageAtStartAndWhileRunning() {
        // Deep links use the app's callback scheme; the expected load keeps host and path and
        // swaps the scheme for https.
        start(link("ir.mirerex.app.callback://shop.example/order/12"));
        assertEquals("https://shop.example/order/12", page.getLastLoadedUrl());
        // newIntent reaches the already running activity, so the second link must load without a
        // restart.
        controller.newIntent(link("ir.mirerex.app.callback://shop.example/cart"));
        assertEquals("https://shop.example/cart", page.getLastLoadedUrl());
    }

    @Test
    public void onlyLinksToTheOwnSiteAreLoaded() {
        // A foreign host at start must be ignored, leaving the home page as the last load.
        start(link("ir.mirerex.app.callback://other.example/x"));
        assertEquals("https://shop.example", page.getLastLoadedUrl());
        // Each case must be refused: plain http, a host that only ends like the shop's name, one
        // that only starts with it, and a link with no host at all.
        for (String other : new String[]{"http://shop.example/x", "ir.mirerex.app.callback://evilshop.example/x",
                "ir.mirerex.app.callback://shop.example.evil.com/x", "ir.mirerex.app.callback:///x"}) {
            controller.newIntent(link(other));
            assertEquals(other, "https://shop.example", page.getLastLoadedUrl());
        }
        // A subdomain of the shop passes, and the host keeps the case it was given in the loaded
        // URL.
        controller.newIntent(link("ir.mirerex.app.callback://m.SHOP.example/x"));
        assertEquals("https://m.SHOP.example/x", page.getLastLoadedUrl());
    }

    @Test
    public void swipeReloadsAndIsEnabledOnlyAtTheTop() throws Exception {
        start();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // The refresh listener is private to SwipeRefreshLayout, so reflection fetches it to fire
        // a refresh without a touch gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, page.getReloadInvocations());

        // Android tells the tree's scroll listeners when it draws the scrolled view
        Method scrolled = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        // dispatchOnScrollChanged is not public; invoking it notifies the scroll listeners as a
        // draw pass would.
        scrolled.setAccessible(true);
        // At 300 px from the top the swipe is expected to be disabled; back at 0 it must be
        // enabled again.
        webView.scrollTo(0, 300);
        scrolled.invoke(swipe.getViewTreeObserver());
        assertFalse(swipe.isEnabled());
        webView.scrollTo(0, 0);
        scrolled.invoke(swipe.getViewTreeObserver());
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void backAsksThePageThenGoesBackOrCloses() {
        start();
        activity.onBackPressed();
        // Back is first offered to the page's script; the page's answer arrives through the stored
        // evaluation callback.
        assertEquals("onAppBackPressed();", page.getLastEvaluatedJavascript());
        page.setCanGoBack(true);
        // An answer of "true" means the page handled back itself, so no history step is taken.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals(0, page.getGoBackInvocations());
        // Any other answer falls to the WebView: it goes back while history exists, otherwise the
        // activity finishes.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
