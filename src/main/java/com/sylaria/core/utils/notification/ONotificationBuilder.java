/*
 * Gathers notification options through chained setters, turns them into a Notification in build(),
 * and posts it under the constructor's id with show(). build() first makes sure the app's single
 * channel exists on Android 8+, where a notification on an absent channel is not shown. show()
 * builds on demand when build() was skipped. The same id is the request code of the tap
 * PendingIntent, so different ids get separate pending intents, and posting again with an id
 * replaces the earlier notification.
 */
package com.sylaria.core.utils.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.sylaria.R;

/**
 * Collects a notification's settings and posts it on the NotificationManager under its id
 * (a channel is created on API 26+).
 */
public class ONotificationBuilder {
    /**
     * Every notification shares this channel id; a different id would create a second channel, and
     * the old one would keep the user's settings.
     */
    public static final String CHANNEL_ID = "sylaria_notifications";

    private Context mContext;
    private int mNotificationId;
    private String mTitle;
    private String mText;
    private String mBigText;
    private Bitmap mBigPicture;
    private boolean mVibrate = false;
    private boolean mRingTone = false;
    private boolean mOngoing = false;
    /**
     * Defaults to true, so a tap dismisses the notification unless setAutoCancel(false) is called.
     */
    private boolean mAutoCancel = true;
    /**
     * Only setProgress sets this flag; without it no progress bar is added.
     */
    private boolean mWithProgress = false;
    private int mMaxProgress = 0;
    private int mProgress = 0;
    private boolean mIndeterminate = false;
    private Intent mResultIntent;
    /**
     * This holds the last built notification, and show() reuses it, so setters called after
     * build() change nothing until build() runs again.
     */
    private Notification mNotification;

    public ONotificationBuilder(Context context, int notificationId) {
        mContext = context;
        mNotificationId = notificationId;
    }

    public ONotificationBuilder allowVibrate(boolean vibrate) {
        mVibrate = vibrate;
        return this;
    }

    public ONotificationBuilder withRingTone(boolean ringTone) {
        mRingTone = ringTone;
        return this;
    }

    public ONotificationBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ONotificationBuilder setText(String text) {
        mText = text;
        return this;
    }

    public ONotificationBuilder setBigText(String bigText) {
        mBigText = bigText;
        return this;
    }

    public ONotificationBuilder setBigPicture(Bitmap picture) {
        mBigPicture = picture;
        return this;
    }

    public ONotificationBuilder setOngoing(boolean ongoing) {
        mOngoing = ongoing;
        return this;
    }

    public ONotificationBuilder setAutoCancel(boolean autoCancel) {
        mAutoCancel = autoCancel;
        return this;
    }

    /**
     * The values go to the bar as given, so (100, 40, false) shows 40%; with indeterminate set,
     * the bar ignores max and progress.
     */
    public ONotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
        mWithProgress = true;
        mMaxProgress = max;
        mProgress = progress;
        mIndeterminate = indeterminate;
        return this;
    }

    /**
     * The activity opened when the notification is tapped.
     */
    public ONotificationBuilder setResultIntent(Intent intent) {
        // May stay null, in which case tapping the notification opens nothing.
        mResultIntent = intent;
        return this;
    }

    /**
     * Builds the notification from the settings so far; show() posts it.
     */
    public ONotificationBuilder build() {
        // The channel is created before building, so it exists by the time the notification is
        // posted on API 26+.
        createChannel();
        // Below API 26 the channel id is ignored and the priority decides how the notification is
        // shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(mOngoing)
                .setAutoCancel(mAutoCancel)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        if (mTitle != null)
            builder.setContentTitle(mTitle);
        if (mText != null)
            builder.setContentText(mText);
        // A picture takes precedence over big text; the big text then becomes the expanded view's
        // summary line.
        if (mBigPicture != null) {
            builder.setLargeIcon(mBigPicture);
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                    .bigPicture(mBigPicture);
            if (mBigText != null)
                style.setSummaryText(mBigText);
            builder.setStyle(style);
        } else if (mBigText != null) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(mBigText));
        }
        if (mWithProgress)
            builder.setProgress(mMaxProgress, mProgress, mIndeterminate);
        // Only the vibrate default is used, and the sound is set explicitly, so with vibration off
        // setDefaults(0) clears every default. On API 26+ the channel's settings, not these,
        // decide sound and vibration.
        int defaults = 0;
        if (mVibrate)
            defaults |= Notification.DEFAULT_VIBRATE;
        if (mRingTone) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        builder.setDefaults(defaults);
        if (mResultIntent != null) {
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with the same
            // request code. FLAG_IMMUTABLE exists from API 23 and is added because recent Android
            // versions demand a mutability flag.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;
            builder.setContentIntent(PendingIntent.getActivity(mContext, mNotificationId,
                    mResultIntent, flags));
        }
        mNotification = builder.build();
        return this;
    }

    /**
     * Posts the notification (building it first if build() was not called).
     */
    public void show() {
        if (mNotification == null)
            build();
        manager(mContext).notify(mNotificationId, mNotification);
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = manager(mContext);
            // The channel is created only once; later calls find it and leave it unchanged, so a
            // new name or importance here would not reach a channel that already exists.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Removes the posted notification with this id; an id that is not shown is a no-op.
     */
    public static void cancelNotification(Context context, int notificationId) {
        manager(context).cancel(notificationId);
    }

    /**
     * Cancels every notification of the app.
     */
    public static void cancelNotification(Context context) {
        manager(context).cancelAll();
    }
}
