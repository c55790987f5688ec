/*
 * Builds MainActivity through its full start-up and keeps the controller, activity, WebView and
 * the WebView's shadow for the tests to assert on. Helpers read the app's "settings" preferences,
 * run queued main-looper work, press a button of the newest dialog and read the showing dialog's
 * message. start must run before anything reads these fields.
 */
package ir.mirerex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** MainActivity started by Robolectric as a phone starts it, and what the tests read of it. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ShadowWebView page;

    void start(Intent intent) {
        // setup() runs create, start, resume and visible in turn, as a phone's launch would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The shadow records loads, reloads, evaluated scripts and registered interfaces for the
        // assertions.
        page = shadowOf(webView);
    }

    void start() {
        // A launcher intent carries no data, so the activity is expected to load its home page.
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MyJsInterface bridge() {
        // The bridge is looked up by the name under which MainActivity registers it on the
        // WebView.
        return (MyJsInterface) page.getJavascriptInterface("AndroidAppInterface");
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling afterwards lets work posted by the click handler run before the test asserts.
        idle();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is reported as null, so tests can check that the previous one closed.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
