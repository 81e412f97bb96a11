/*
 * Builds and posts Android notifications, using one channel per instance on Oreo and newer, and
 * sound, vibration and light defaults on older releases. Each instance fixes its id at
 * construction. The five-argument constructor takes the next value of a shared counter, while the
 * three-argument one uses SERVICE_NOTIFICATION_ID and never rings or vibrates. send() builds
 * through build() and posts under that id, so a second send from the same instance replaces the
 * first. get() returns the built notification without posting it, and only for the service-id
 * instance; the static check() asks the user to enable notifications when they are off.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.widget.SPromptWindow;

public class SNotification {
    private static final String TAG = "SNotification";
    private static final boolean DEBUG = false;

    private static final String DESC = "来自示例工作室的提示";

    public static int SERVICE_NOTIFICATION_ID = 999;
    /**
     * Counter shared by all ringing/vibrating instances; each one takes the next value, so ids
     * count up from 1000 and never meet SERVICE_NOTIFICATION_ID (999).
     */
    private static int sId = 1000;

    private final Context mContext;
    private final int mIconSmall;
    private final int mIconLarge;
    private final int mId;
    private final boolean mNeedRing;
    private final boolean mNeedVib;

    /**
     * Takes the next counter value as its id, so two instances made in turn post under different
     * ids, such as 1000 and 1001, and never replace each other.
     */
    public SNotification(Context ctx, int sIcon, int lIcon, boolean needRing, boolean needVib) {
        mContext = ctx;
        mIconSmall = sIcon;
        mIconLarge = lIcon;
        mNeedRing = needRing;
        mNeedVib = needVib;
        mId = sId++;
    }

    /**
     * Uses the fixed service id, so all instances built this way share one notification slot and
     * one channel, "channel_999" by default. Only these instances can use get().
     */
    public SNotification(Context ctx, int sIcon, int lIcon) {
        mContext = ctx;
        mIconSmall = sIcon;
        mIconLarge = lIcon;
        mNeedRing = false;
        mNeedVib = false;
        mId = SERVICE_NOTIFICATION_ID;
    }

    public void send(String title, String content) {
        send(title, content, null);
    }

    public void send(String title, String content, Class<?> cls) {
        send(title, content, null, cls);
    }

    /**
     * Does nothing when there is no context or notification manager. Otherwise the notification
     * from build() is posted under mId, replacing any earlier one with that id.
     */
    @SuppressWarnings("deprecation")
    public void send(String title, String content, RemoteViews views, Class<?> cls) {
        if (mContext == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
            Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }

        Notification notification = build(title, content, views, cls);
        if (notification != null) {
            notificationManager.notify(mId, notification);
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the one under mId.
     */
    public void cancel() {
        if (mContext == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
            Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return;
        }

        notificationManager.cancelAll();
    }

    /**
     * Returns true only when notifications are off for the app and the stored setting still allows
     * asking. It then opens the prompt, and the answer arrives later through the callback. A close
     * with id 1 opens this app's system details screen, and id 2 stores that the question should
     * not be asked again; any other id changes nothing.
     */
    public static boolean check(SActivityBase act) {
        if (!NotificationManagerCompat.from(act).areNotificationsEnabled() &&
            SConfigsBase.needShowNotificationPermissionQuestion()) {
            SPromptWindow promptWindow = new SPromptWindow(act);
            promptWindow.setupButtons(act.getString(R.string.slib_enable_now), 0,
                act.getString(R.string.slib_do_not_bother), 1);
            promptWindow.setOnWindowClosed((btnId) -> {
                if (btnId == 1) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", act.getPackageName(), null));
                    act.startActivity(intent);
                } else if (btnId == 2) {
                    SConfigsBase.setShowNotificationPermissionQuestion(false);
                }
            });
            promptWindow.open(0, act.getString(R.string.slib_notification_require_msg), null);
            return true;
        }

        return false;
    }

    /**
     * Returns null without a context or notification manager, which send() treats as nothing to
     * post.
     */
    private Notification build(String title, String content, RemoteViews views, Class<?> cls) {
        if (mContext == null) {
            return null;
        }

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(
            Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e(TAG, "系统不支持创建NotificationManager!");
            return null;
        }

        NotificationCompat.Builder builder;
        // One channel per id: for example, id 1000 gives "channel_1000".
        String channelId = "channel_" + mId;
        if (SBuild.isOreo()) {
            // Either sound or vibration raises the channel to high importance; a silent instance
            // gets low importance.
            NotificationChannel channel = new NotificationChannel(channelId,
                mContext.getString(R.string.slib_notification),
                mNeedVib || mNeedRing ?
                    NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (mNeedRing) {
                channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI,
                    Notification.AUDIO_ATTRIBUTES_DEFAULT);
            } else {
                // Clears the sound explicitly, since a new channel otherwise has the default
                // notification sound.
                channel.setSound(null, null);
            }
            channel.setDescription(DESC);
            channel.enableLights(mNeedVib || mNeedRing);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(mNeedVib);
            if (mNeedVib) {
                // Times in milliseconds, alternating off and on: wait 100, vibrate 200, wait 100,
                // vibrate 200, then 100 off.
                channel.setVibrationPattern(new long[] {100, 200, 100, 200, 100});
            }
            // Creating a channel whose id already exists does not change its importance, sound or
            // vibration, so these stay as they were at the first build for that id.
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(mContext, channelId);
        } else {
            builder = new NotificationCompat.Builder(mContext, channelId);
            // Pre-Oreo defaults from the two flags: ring and vibrate give DEFAULT_ALL, ring alone
            // gives DEFAULT_SOUND, vibrate alone gives DEFAULT_VIBRATE, and neither gives 0.
            builder.setDefaults(mNeedRing && mNeedVib ? Notification.DEFAULT_ALL :
                mNeedRing ? Notification.DEFAULT_SOUND : mNeedVib ? Notification.DEFAULT_VIBRATE : 0);
        }

        // Priority only takes effect before Oreo; from Oreo on, the channel's importance set above
        // governs. Auto-cancel removes the notification once its content intent is tapped.
        builder.setSmallIcon(mIconSmall)
            .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), mIconLarge))
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentTitle(title).setContentText(content)
            .setTicker(content)
            .setAutoCancel(true)
            .setOngoing(false)
            .setWhen(System.currentTimeMillis());

        if (cls != null) {
            Intent intent = new Intent();
            intent.setClass(mContext, cls);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.putExtra("EXTRA_START_ACTIVITY_WAY", "START_BY_NOTIFICATION_CLICK");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per target class
            // and refreshes its extras, so the opened activity can tell it was started by a
            // notification tap.
            PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
        }

        // From Nougat on, the custom view goes through the builder; older releases get it in
        // setContentView() after building.
        if (SBuild.isNougat() && views != null) {
            builder.setCustomContentView(views);
        }

        Notification n = builder.build();
        setContentView(n, views);
        return n;
    }

    private void setContentView(Notification n, RemoteViews views) {
        // Before Nougat the custom view is set on the built notification directly
        if (SBuild.isNougat()) {
            return;
        }

        if (n != null && views != null) {
            n.contentView = views;
        }

    }

    /**
     * Returns null for any instance not holding the service id. Otherwise it builds without
     * posting and leaves showing it to the caller. Note that cls comes before views here, the
     * reverse of send().
     */
    public Notification get(String title, String content, Class<?> cls, RemoteViews views) {
        if (mId != SERVICE_NOTIFICATION_ID) {
            return null;
        }
        return build(title, content, views, cls);
    }

    private static void log(String s) {
    }
}
