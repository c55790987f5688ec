/*
 * Runs MyFirebaseMessagingService inside a started app and checks its two callbacks. Incoming
 * pushes must become notifications on a "general" channel that open MainActivity, with ids counted
 * on from the saved counter. A new token must be stored while the member and topic settings are
 * reset. The service is created after the activity, so the settings and static fields it touches
 * already exist.
 */
package ir.mirerex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MyFirebaseMessagingServiceTest extends StartedApp {

    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        start();
        // Robolectric creates the service and runs its lifecycle, so its callbacks can be called
        // directly.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @Test
    public void notificationMessagesArePostedOnTheGeneralChannelAndOpenTheApp() {
        // A push that starts the process finds the counter unloaded; the saved one goes on.
        settings().edit().putInt("notificationId", 5).commit();
        // Zeroing the static counter after saving 5 forces the service to resume from the saved
        // value, so the first push gets id 6.
        MainActivity.notificationId = 0;
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Sale", "Half price")));
        // A message without a notification payload must post nothing, so three messages give two
        // notifications.
        service.onMessageReceived(new RemoteMessage(null));
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification("Order", "Sent")));

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("general"));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        // Ids trace as saved 5, then 6 for the first push and 7 for the second; the empty message
        // doesn't advance the count, and 7 must be persisted.
        assertNotNull(shadowOf(manager).getNotification(6));
        Notification second = shadowOf(manager).getNotification(7);
        assertEquals("general", second.getChannelId());
        assertEquals("Order", shadowOf(second).getContentTitle());
        assertEquals("Sent", shadowOf(second).getContentText());
        Intent opens = shadowOf(second.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(7, settings().getInt("notificationId", 0));
    }

    @Test
    public void newTokenIsSavedAndResetsMemberAndTopics() {
        settings().edit().putInt("memberId", 7).putString("firebaseTopics", "public,news,0,0").commit();
        // With no topics held in memory, the reset must rebuild them from the saved string.
        MainActivity.firebaseTopics = null; // a token that comes before any activity was created
        service.onNewToken("t");
        // Runs work queued on the main looper, such as the completion of topic requests, before
        // the settings are read.
        idle();
        assertEquals("t", settings().getString("firebaseToken", null));
        assertEquals(0, settings().getInt("memberId", -1));
        // Only slot 0 survives: "public" stays and the other three slots become "0".
        assertEquals("public,0,0,0", settings().getString("firebaseTopics", null));
        assertArrayEquals(new String[]{"public", "0", "0", "0"}, MainActivity.firebaseTopics);
    }
}
