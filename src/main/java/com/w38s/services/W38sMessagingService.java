/*
 * Receives Firebase Cloud Messaging events: it stores each new registration token through
 * AppManager and turns incoming messages into either a broadcast or a system notification.
 * onCreate registers three notification channels before any message is handled, so a notification
 * built with a channel id taken from the message can find its channel on Android 8 and later.
 * onMessageReceived copies the notification payload's title, body and channel id into the data map
 * and then routes on the keys present. A token key becomes a broadcast. A title and body pair
 * becomes a notification whose tap opens StartupActivity with an action and a data extra.
 */
package com.w38s.services;

import androidx.core.content.ContextCompat;

import android.app.NotificationChannel;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.config.AppManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.R;
import com.w38s.StartupActivity;


import java.util.Map;

public class W38sMessagingService extends FirebaseMessagingService {
    @Override
    public void onCreate() {
        super.onCreate();
        // Creating the channels here, before any message arrives, means the "transactions",
        // "promo" and "info" ids already exist when a notification names one of them.
        createNotificationChannels();
    }

    @Override
    public void onNewToken(String token) {
        // FCM calls this whenever the registration token is issued or rotated; persisting it
        // through AppManager lets other code read the latest value later.
        AppManager prefs = AppManager.getInstance(getApplicationContext());
        prefs.setFcmToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Sender-supplied notification fields are merged into this same map below, so the routing
        // code reads one map whether the sender used the data payload or the notification payload.
        Map<String, String> data = remoteMessage.getData();

        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();

            if (notification.getTitle() != null) {
                data.put("title", notification.getTitle());
            }

            if (notification.getBody() != null) {
                data.put("body", notification.getBody());
            }

            if (notification.getChannelId() != null) {
                data.put("channel_id", notification.getChannelId());
            }
        }

        // Process the message data
        if (data.containsKey("token")) {
            // The token branch is tested first, so a message carrying a token key is only
            // re-broadcast under action com.w38s.TOKEN_RECEIVER and shows no notification, even
            // when title and body are also present.
            Intent intent = new Intent();
            intent.setAction("com.w38s.TOKEN_RECEIVER");
            intent.putExtra("token", data.get("token"));
            sendBroadcast(intent);
        } else if (data.containsKey("title") && data.containsKey("body")) {
            String title = data.get("title");
            String body = data.get("body");
            String channelId = data.containsKey("channel_id") ? data.get("channel_id") : null;

            // A channel id is required, so a message with a title and body but no channel_id is
            // dropped without any notification.
            if (title == null || body == null || channelId == null) return;

            // The millisecond clock cast to int keeps only its low 32 bits; it is used only as the
            // PendingIntent request code, so consecutive notifications get distinct PendingIntents
            // instead of sharing one intent's extras.
            int notificationId = (int) System.currentTimeMillis();

            // Create an intent based on the notification type
            Intent notificationIntent = new Intent(this, StartupActivity.class);
            // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

            // Only the first matching key in this order sets the extras: transaction_id, trxID,
            // deposit_id, webview, popup_webview, popup. Both transaction keys map to
            // "transaction_details". For example, a message with both trxID and popup opens
            // "transaction_details" with the trxID value. With none of these keys, StartupActivity
            // opens with no action extra.
            if (data.containsKey("transaction_id")) {
                notificationIntent.putExtra("action", "transaction_details");
                notificationIntent.putExtra("data", data.get("transaction_id"));
            } else if (data.containsKey("trxID")) {
                notificationIntent.putExtra("action", "transaction_details");
                notificationIntent.putExtra("data", data.get("trxID"));
            } else if (data.containsKey("deposit_id")) {
                notificationIntent.putExtra("action", "deposit_details");
                notificationIntent.putExtra("data", data.get("deposit_id"));
            } else if (data.containsKey("webview")) {
                notificationIntent.putExtra("action", "webview");
                notificationIntent.putExtra("data", data.get("webview"));
            } else if (data.containsKey("popup_webview")) {
                notificationIntent.putExtra("action", "popup_webview");
                notificationIntent.putExtra("data", data.get("popup_webview"));
            } else if (data.containsKey("popup")) {
                notificationIntent.putExtra("action", "popup");
                notificationIntent.putExtra("data", data.get("popup"));
            }

            // Wrap the intent in a PendingIntent to be used by the notification
            PendingIntent pendingIntent;
            // From Android 12 (API 31) a PendingIntent must declare its mutability, so
            // FLAG_IMMUTABLE is passed there; older versions get flags 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, notificationId, notificationIntent, 0);
            }

            // Create a notification builder
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(getNotificationPriority());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(W38sMessagingService.this);

            // Show
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                // Nothing is posted unless POST_NOTIFICATIONS is granted. The notification id is
                // whole seconds since the epoch cast to int, so two messages arriving within the
                // same second share an id, and the later one replaces the earlier.
                notificationManager.notify((int) (System.currentTimeMillis() / 1000), builder.build());
            }
        }
    }

    /**
     * Each of the three ids is created only when absent, with its name from a string resource and
     * IMPORTANCE_HIGH. Below API 26, where channels do not exist, nothing happens.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            // Transactions
            if (notificationManager.getNotificationChannel("transactions") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("transactions", getString(R.string.notification_transactions_channel), NotificationManager.IMPORTANCE_HIGH));
            }

            // Promo
            if (notificationManager.getNotificationChannel("promo") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("promo", getString(R.string.main_tab_promo), NotificationManager.IMPORTANCE_HIGH));
            }

            // Info
            if (notificationManager.getNotificationChannel("info") == null) {
                notificationManager.createNotificationChannel(new NotificationChannel("info", getString(R.string.main_tab_info), NotificationManager.IMPORTANCE_HIGH));
            }
        }
    }

    /**
     * Returns the literal 4 on API 24 and later and NotificationCompat.PRIORITY_HIGH below that.
     * This priority only affects devices before Android 8; from Android 8 on, the channel
     * importance set in createNotificationChannels applies instead.
     */
    private int getNotificationPriority() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? 4 : NotificationCompat.PRIORITY_HIGH;
    }
}
