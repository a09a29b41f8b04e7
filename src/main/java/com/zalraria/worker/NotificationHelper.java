/*
 * Builds the foreground service's ongoing notification and registers the channel it is posted on,
 * from Android O up. On O and later the builder is tied to SERVICE_CHANNEL_ID, so
 * registerServiceChannel has to have run before such a notification can be shown.
 * NotificationFactory turns the configured icon names into drawable ids through a ResourceResolver
 * and falls back to the app icon when the small icon is missing. It also makes a tap on the
 * notification open the app's launch activity.
 */
package com.zalraria.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

/**
 * The service's notification channel and its foreground notification.
 */
public class NotificationHelper {
    /**
     * The id links the channel registered below to every builder made in getNotification; both
     * places must use the same value.
     */
    public static final String SERVICE_CHANNEL_ID = "data_collector_service";

    public static void registerServiceChannel(Context context) {
        // Channels only exist from API 26. Below that nothing is registered, and getNotification
        // uses the builder constructor that takes no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel's user-visible name is the app's label.
            CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // IMPORTANCE_LOW shows the notification without sound. If the channel already exists,
            // creating it again keeps the importance it already has.
            nm.createNotificationChannel(new NotificationChannel(SERVICE_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static class NotificationFactory {
        private Context mContext;
        private ResourceResolver mResolver;

        public NotificationFactory(Context context) {
            mContext = context;
            // One resolver per factory, reused for every getNotification call.
            mResolver = ResourceResolver.newInstance(context);
        }

        /**
         * Icons are drawables named in the config; an empty or unknown small icon falls back to
         * the app's icon, and an empty colour leaves the default.
         */
        public Notification getNotification(String title, String text, String largeIcon, String smallIcon, String color) {
            // The builder and the PendingIntent are built from the application context rather than
            // from the context the factory was given.
            Context appContext = mContext.getApplicationContext();
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(appContext, SERVICE_CHANNEL_ID)
                    : new Notification.Builder(appContext);
            builder.setContentTitle(title)
                    .setContentText(text)
                    .setOngoing(true);

            // A resolved id of 0 means no drawable. For example, smallIcon "" or a name that
            // matches nothing gives 0, and the next line then uses the app's own icon, because a
            // notification needs a small icon.
            int smallIconId = smallIcon != null && !smallIcon.isEmpty() ? mResolver.getDrawable(smallIcon) : 0;
            builder.setSmallIcon(smallIconId != 0 ? smallIconId : appContext.getApplicationInfo().icon);

            if (largeIcon != null && !largeIcon.isEmpty()) {
                int largeIconId = mResolver.getDrawable(largeIcon);
                if (largeIconId != 0) {
                    // The large icon is decoded into a Bitmap. An unknown name (id 0) leaves the
                    // large icon unset.
                    builder.setLargeIcon(BitmapFactory.decodeResource(appContext.getResources(), largeIconId));
                }
            }
            if (color != null && !color.isEmpty()) {
                // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException for a string it cannot parse.
                builder.setColor(Color.parseColor(color));
            }

            // This is null when the package has no launcher activity, and then tapping the
            // notification opens nothing.
            Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
            if (launchIntent != null) {
                // FLAG_IMMUTABLE is required for PendingIntents from API 31. With request code 0
                // and FLAG_UPDATE_CURRENT, each call updates the same PendingIntent.
                builder.setContentIntent(PendingIntent.getActivity(appContext, 0, launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            return builder.build();
        }
    }
}
