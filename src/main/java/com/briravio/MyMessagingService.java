package com.briravio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.truepilots.monsterhustle.R;

import org.json.JSONObject;

/**
 * @ingroup MainActivity
 */
public class MyMessagingService extends FirebaseMessagingService
{
    /**
     * Starts at 1 and grows by one per shown notification; a new service instance starts over at
     * 1, and a repeated id replaces the earlier notification.
     */
    private int notificationId = 1;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("MyMessagingService", "onCreate");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d("MyMessagingService", "onDestroy");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d("MyMessagingService", "onMessageReceived");

        // While the activity is visible the message is dropped, not deferred.
        if (MainActivity.isVisible())
        {
            Log.d("MyMessagingService", "onMessageReceived: MainActivity is visible -> ignore notification");
            return;
        }

        // Logs the whole data payload.
        Log.w("MyMessagingService", "onMessageReceived " + new JSONObject(remoteMessage.getData()).toString());

        // Both contentTitle and contentText are required; a message missing either shows nothing.
        final String contentTitle = remoteMessage.getData().get("contentTitle");
        if (contentTitle == null)
        {
            Log.e("MyMessagingService", "onMessageReceived: no title");
            return;
        }

        final String contentText = remoteMessage.getData().get("contentText");
        if (contentText == null)
        {
            Log.e("MyMessagingService", "onMessageReceived: no message");
            return;
        }

        final String channelId = getResources().getString(R.string.default_notification_channel_id);

        // Notification channels exist only from API 26; this runs for every shown message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final String channelName = getResources().getString(R.string.default_notification_channel_name);

            final String description = getResources().getString(R.string.default_notification_channel_desc);
            final int importance = NotificationManager.IMPORTANCE_DEFAULT;
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(description);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            channel.enableLights(true);
            channel.enableVibration(true);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, activities above it are cleared instead of
        // stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(this, channelId);
        builder.setChannelId(channelId);
        builder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setColor(getResources().getColor(R.color.push_notification));
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(R.drawable.ic_notification_stat);

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_full));
        androidx.core.app.NotificationCompat.BigTextStyle style = new androidx.core.app.NotificationCompat.BigTextStyle();
        style.setBigContentTitle(contentTitle);
        style.bigText(contentText);
        builder.setStyle(style);

        Notification notification = builder.build();

// notificationId is a unique int for each notification that you must define
        androidx.core.app.NotificationManagerCompat.from(this).notify(notificationId++, notification);
    }
}
