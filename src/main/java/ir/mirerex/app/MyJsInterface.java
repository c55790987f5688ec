/*
 * Exposes the methods that page scripts call through AndroidAppInterface, letting the site manage
 * topic subscriptions, pair the member id with the Firebase token, prompt for an update, request
 * location permission and open the share sheet. Bridge methods run off the UI thread, so any work
 * touching the WebView or dialogs is posted to it with myWebView.post. Topic state lives in the
 * four-slot MainActivity.firebaseTopics array and is saved to preferences after each successful
 * Firebase call. Callbacks into the page rely on the page defining setAppToken, getLocation and
 * ignoreAppUpdate.
 */
package ir.mirerex.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class MyJsInterface {

    private Context context;
    private WebView myWebView;

    public MyJsInterface(Context context, WebView myWebView) {
        this.context = context;
        this.myWebView = myWebView;
    }

    /**
     * Joins the whole array with a comma after each entry, so ["public","news","0","0"] is stored
     * as "public,news,0,0,".
     */
    private void saveFirebaseTopic(int index, String topic) {
        MainActivity.firebaseTopics[index] = topic;
        StringBuilder result= new StringBuilder();
        for (String value :MainActivity.firebaseTopics) {
            result.append(value);
            result.append(",");
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putString("firebaseTopics", result.toString());
        editor.apply();
    }

    /**
     * Posted because evaluateJavascript must run on the UI thread, and bridge calls arrive on
     * another thread.
     */
    private void evaluateJavascript(final String script) {
        myWebView.post(new Runnable() {
            @Override
            public void run() {
                myWebView.evaluateJavascript(script, null);
            }
        });
    }

    @JavascriptInterface
    public void topicSubscription(final int index, final String topic) {
        // Retries the public subscription on every call until slot 0 records "public".
        if (!MainActivity.firebaseTopics[0].equalsIgnoreCase("public")) {
            FirebaseMessaging.getInstance().subscribeToTopic("public").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        saveFirebaseTopic(0, "public");
                    }
                }
            });
        }

        // Does nothing when the slot already holds the topic, ignoring case, or when the topic is
        // "0", so a slot cannot be emptied through this method.
        if (!MainActivity.firebaseTopics[index].equalsIgnoreCase(topic) && !topic.equals("0")) {
            // An empty slot is subscribed directly.
            if (MainActivity.firebaseTopics[index].equals("0")) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            saveFirebaseTopic(index, topic);
                        }
                    }
                });
            } else {
                // An occupied slot is unsubscribed first, marked "0", and then subscribed to the
                // new topic. For example, slot 1 holding "news" with topic "sport" ends as
                // "sport". If the unsubscribe fails, the slot keeps "news".
                FirebaseMessaging.getInstance().unsubscribeFromTopic(MainActivity.firebaseTopics[index]).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            saveFirebaseTopic(index, "0");
                            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        saveFirebaseTopic(index, topic);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @JavascriptInterface
    public void checkMember(int memberID) {
        // Sends nothing when the page's id equals the stored one, so after setMember stores an id,
        // repeated checks with that id are silent.
        if (memberID != MainActivity.memberId && MainActivity.firebaseToken != null) {
            // Calls the page's setAppToken with the platform name, the member id and the current
            // token.
            evaluateJavascript("setAppToken('android', " + memberID + ", '" + MainActivity.firebaseToken + "');");
        }
    }

    @JavascriptInterface
    public void setMember(int memberID) {
        MainActivity.memberId = memberID;
        SharedPreferences.Editor editor = context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        editor.putInt("memberId", memberID);
        editor.apply();
    }

    @JavascriptInterface
    public void updateNotify(boolean forced) {
        //Running on UI thread
        myWebView.post(new Runnable() {
            @Override
            public void run() {
                if (!myWebView.getUrl().matches("^https://" + MainActivity.myDomain + ".*/app/?$")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setMessage("\u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f\u06cc \u0627\u0632 \u0628\u0631\u0646\u0627\u0645\u0647 \u0645\u0646\u062a\u0634\u0631 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u06a9\u0646\u06cc\u062f.");
                    // Not cancelable, so the prompt can only be closed with a button.
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int arg1) {
                            myWebView.loadUrl("https://" + MainActivity.myDomain + "/app");
                        }
                    });

                    // A forced update shows no second button, leaving only the update choice.
                    if (!forced) {
                        alertDialogBuilder.setNegativeButton("\u0628\u0639\u062f\u0627 \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u062f\u0647\u0645", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // The page is told the prompt was postponed through its
                                // ignoreAppUpdate function.
                                myWebView.evaluateJavascript("ignoreAppUpdate('android');", null);
                            }
                        });
                    }

                    alertDialogBuilder.create().show();
                }
            }
        });
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.M)
    public void getLocation() {
        // Runtime permission exists only from Android M on, and on older versions the page's
        // getLocation is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If permission is missing, the result is handled in
            // MainActivity.onRequestPermissionsResult, which calls the page's getLocation on a
            // grant. The cast assumes the context is that activity.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                this.evaluateJavascript("getLocation();");
            } else {
                ((Activity)context).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.MY_PERMISSIONS_ACCESS_FINE_LOCATION);
            }
        } else {
            this.evaluateJavascript("getLocation();");
        }
    }

    @JavascriptInterface
    public void shareUrl(String url, String title) {
        // Opens a chooser with no title for a plain-text ACTION_SEND carrying the URL as its text
        // and the title as an extra.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, url);
        i.putExtra(Intent.EXTRA_TITLE, title);
        i.setType("text/plain");
        Intent shareIntent = Intent.createChooser(i, null);
        context.startActivity(shareIntent);
    }
}
