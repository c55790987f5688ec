/*
 * Handles Firebase Cloud Messaging callbacks. It turns notification payloads into system
 * notifications that open MainActivity, and on a new registration token it resets the shared
 * member and topic state and resubscribes to "public". It writes the same "settings" preferences
 * and MainActivity static fields that MainActivity loads and MyJsInterface updates. Because
 * memberId is reset, the next checkMember call from the page sends the new token.
 */
package ir.mirerex.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Reads the counter from preferences rather than the static field, which may not have been
     * loaded if the service runs without the activity. For example, a stored 41 becomes 42, which
     * is saved and returned, and reaching Integer.MAX_VALUE wraps to 0. Each notification gets a
     * fresh id, so earlier ones are not replaced.
     */
    private int getNotificationId() {
        MainActivity.notificationId = getSharedPreferences("settings", MODE_PRIVATE).getInt("notificationId", 0);
        MainActivity.notificationId++;
        if (MainActivity.notificationId == Integer.MAX_VALUE) MainActivity.notificationId = 0;
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();
        editor.putInt("notificationId", MainActivity.notificationId).apply();
        return MainActivity.notificationId;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            //create notification
            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, an existing MainActivity in the task is reused and any activities
            // above it are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets this pending intent fire only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);
            // Channel id "general" must match the channel created below for Android O and later.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "general")
                    .setContentTitle(remoteMessage.getNotification().getTitle())
                    .setContentText(remoteMessage.getNotification().getBody())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.ic_stat_radish)
                    .setColor(ContextCompat.getColor(this, R.color.colorNotification))
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists leaves it unchanged, so this is repeated on
            // each message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(new NotificationChannel("general", "general", NotificationManager.IMPORTANCE_DEFAULT));
            // The id comes from getNotificationId and is distinct from the previous one.
            notificationManager.notify(getNotificationId(), mBuilder.build());
        }
    }

    @Override
    public void onNewToken(String newToken) {
        SharedPreferences.Editor editor = getSharedPreferences("settings", MODE_PRIVATE).edit();

        //Reset member ID
        MainActivity.memberId = 0;
        // With memberId at 0, the next checkMember call for a real member differs from it and
        // sends setAppToken with the new token.
        editor.putInt("memberId", 0);

        // Save Firebase token in shared preferences
        MainActivity.firebaseToken = newToken;
        editor.putString("firebaseToken", newToken);

        //Reset topics
        MainActivity.firebaseTopics = new String[4];
        MainActivity.firebaseTopics[0] = "0";
        MainActivity.firebaseTopics[1] = "0";
        MainActivity.firebaseTopics[2] = "0";
        MainActivity.firebaseTopics[3] = "0";
        editor.putString("firebaseTopics", "0,0,0,0");

        //Subscribe public topic
        FirebaseMessaging.getInstance().subscribeToTopic("public").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Slot 0 becomes "public" only on success; otherwise it stays "0" and
                // MyJsInterface.topicSubscription retries the public subscription on its next
                // call.
                if (task.isSuccessful()) {
                    MainActivity.firebaseTopics[0] = "public";
                    editor.putString("firebaseTopics", "public,0,0,0");
                    editor.apply();
                }
            }
        });

        // This apply runs before the asynchronous callback, which later applies again with the
        // public topic string.
        editor.apply();
    }

}
