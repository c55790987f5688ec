/*
 * Calls the JavaScript bridge that MainActivity registers on its WebView, as the page would, and
 * checks the effects. These are permission requests, saved topic slots, the token hand-off, update
 * dialogs and sharing. Bridge calls may post their work to the main looper. So most calls are
 * followed by idle() before the page's last evaluated script, the saved settings or the latest
 * dialog are read.
 */
package ir.mirerex.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.GeolocationPermissions;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyJsInterfaceTest extends StartedApp {

    private MyJsInterface bridge;

    @Before
    public void setUp() {
        start();
        bridge = bridge();
    }

    /**
     * Topics are stored as one comma-joined string; with none saved, the split gives an array
     * holding one empty string.
     */
    private String[] savedTopics() {
        return settings().getString("firebaseTopics", "").split(",");
    }

    @Test
    public void getLocationAsksForPermissionThenCallsThePage() {
        bridge.getLocation();
        idle();
        // Without the permission nothing may reach the page yet; the permission request comes
        // first.
        assertNull(page.getLastEvaluatedJavascript());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked);

        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_ACCESS_FINE_LOCATION, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial is expected to show a dialog rather than call the page.
        assertNotNull(dialogMessage());
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_ACCESS_FINE_LOCATION, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // The request code ties the result to the location request; a grant then makes the bridge
        // call the page's getLocation().
        assertEquals("getLocation();", page.getLastEvaluatedJavascript());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Evaluating an empty script overwrites the last recorded one, so the next assertion
        // passes only if getLocation() is sent again.
        webView.evaluateJavascript("", null); // so that the next call shows anew
        // With the permission already granted, the page is called at once, without a new request.
        bridge.getLocation();
        idle();
        assertEquals("getLocation();", page.getLastEvaluatedJavascript());

        final boolean[] allowed = {false};
        // The chrome client must grant geolocation to the shop's origin; the callback records
        // whether it allowed exactly that origin.
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://shop.example/", new GeolocationPermissions.Callback() {
            @Override
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow && origin.equals("https://shop.example/");
            }
        });
        assertTrue(allowed[0]);
    }

    @Test
    public void topicSubscriptionSubscribesPublicAndReplacesTheSlot() {
        // Slot 1 takes the topic while "public" is kept in slot 0; a later call for slot 1
        // replaces the old topic.
        bridge.topicSubscription(1, "news");
        idle();
        assertArrayEquals(new String[]{"public", "news", "0", "0"}, savedTopics());
        bridge.topicSubscription(1, "sale");
        idle();
        assertArrayEquals(new String[]{"public", "sale", "0", "0"}, savedTopics());
        // A name with a space and "!" fails the messaging client's topic-name check, and the saved
        // slots must stay as they were.
        bridge.topicSubscription(3, "bad topic!");
        idle();
        assertArrayEquals(new String[]{"public", "sale", "0", "0"}, savedTopics());
    }

    @Test
    public void checkMemberSendsTheTokenOnlyForANewMemberAndAKnownToken() {
        // With no token known, checkMember has nothing to send to the page.
        MainActivity.firebaseToken = null;
        bridge.checkMember(5);
        idle();
        assertNull(page.getLastEvaluatedJavascript());

        bridge.setMember(5);
        assertEquals(5, settings().getInt("memberId", 0));
        MainActivity.firebaseToken = "tok";
        // The member id equals the saved one, so nothing is sent; a different id sends the
        // platform, that id and the token to the page.
        bridge.checkMember(5);
        idle();
        assertNull(page.getLastEvaluatedJavascript());
        bridge.checkMember(6);
        idle();
        assertEquals("setAppToken('android', 6, 'tok');", page.getLastEvaluatedJavascript());
    }

    @Test
    public void updateNotifyOffersTheUpdateAndALaterButtonUnlessForced() {
        bridge.updateNotify(false);
        idle();
        // The negative button is the later choice, after which the page is told to ignore the
        // update.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ignoreAppUpdate('android');", page.getLastEvaluatedJavascript());

        bridge.updateNotify(true);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A forced update hides the negative button, leaving only the update action, which loads
        // the shop's app page.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://shop.example/app", page.getLastLoadedUrl());

        // After the update page has been opened, a repeated forced request is expected to show no
        // dialog.
        bridge.updateNotify(true);
        idle();
        assertNull(dialogMessage());
    }

    @Test
    public void shareUrlOpensTheChooserWithTheUrl() {
        bridge.shareUrl("https://shop.example/p/1", "Product");
        // The bridge starts a chooser wrapping a SEND intent whose text is the shared URL.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("https://shop.example/p/1", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
