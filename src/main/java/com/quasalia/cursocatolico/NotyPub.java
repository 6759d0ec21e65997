/*
 * Posts a reminder notification that reopens the app when the user has been away for about a week.
 * scheduleReminder creates the notification channel and sets an inexact repeating alarm whose
 * broadcast comes back to onReceive. onReceive compares the stored "notyinit" timestamp with a
 * cutoff; when the timestamp is older, it calls showNotification and stores the current time.
 * Boot, quick-boot and package-replaced broadcasts call scheduleReminder again, since a reboot
 * clears the alarm. Notification id 1 and channel "webviewappreminder" tie the posting code here
 * to WebLoader, which cancels id 1.
 */
package com.quasalia.cursocatolico;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.graphics.drawable.IconCompat;

import notification.BigTextStyle;
import notification.NotificationAction;
import notification.NotificationBuilder;
import notification.RemoteInput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotyPub extends BroadcastReceiver {

    /**
     * Builds the reminder and posts it as notification 1 on channel "webviewappreminder". Both a
     * tap on the body and the single action button use one PendingIntent, which launches WebLoader
     * as a launcher entry. Any exception from build or notify is swallowed, so the caller cannot
     * tell whether the post succeeded.
     */
    public static void showNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher);

        NotificationBuilder notyBuilder = new NotificationBuilder(context.getApplicationContext(), "webviewappreminder");
        notyBuilder.notification.icon = R.drawable.ic_stat_name;
        notyBuilder.contentTitle = NotificationBuilder.formatText(resources.getString(R.string.notify_title));
        notyBuilder.contentText = NotificationBuilder.formatText(resources.getString(R.string.notify_subtitle));
        // Auto-cancel is cleared, so a tap does not dismiss the notification; WebLoader.onCreate
        // removes it by cancelling id 1.
        notyBuilder.notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
        if (bitmap != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // older releases need the large icon scaled down to the maximum notification size
            Resources builderResources = notyBuilder.context.getResources();
            int maxWidth = builderResources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = builderResources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                // Taking the smaller of the two ratios keeps the aspect ratio and fits both
                // limits, and Math.max(1, ...) avoids a division by zero on an empty bitmap. For
                // example, a 192x192 icon with a 64x64 limit gives a scale of 1/3 and a 64x64
                // result; ceil rounds fractional sizes up.
                double scale = Math.min((double) maxWidth / Math.max(1, bitmap.getWidth()),
                        (double) maxHeight / Math.max(1, bitmap.getHeight()));
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale),
                        (int) Math.ceil(bitmap.getHeight() * scale), true);
            }
        }
        notyBuilder.largeIcon = bitmap;
        notyBuilder.priority = Notification.PRIORITY_HIGH;
        BigTextStyle messageStyle = new BigTextStyle();
        // The expanded text is the subtitle, a blank line, then the longer subtitle, so the
        // collapsed and expanded views begin with the same sentence.
        messageStyle.bigText = NotificationBuilder.formatText(resources.getString(R.string.notify_subtitle) + "\n\n" + resources.getString(R.string.notify_longsubt) + "\n");
        // link the style and the builder to each other
        if (notyBuilder.style != messageStyle) {
            notyBuilder.style = messageStyle;
            if (messageStyle.builder != notyBuilder) {
                messageStyle.builder = notyBuilder;
                notyBuilder.setStyle(messageStyle);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notyBuilder.category = "reminder";
        }
        notyBuilder.visibility = Notification.VISIBILITY_PUBLIC;

        Intent actionIntent = new Intent("android.intent.action.MAIN");
        actionIntent.setAction("android.intent.action.MAIN");
        actionIntent.setComponent(new ComponentName(context.getPackageName(), WebLoader.class.getName()));
        actionIntent.addCategory("android.intent.category.LAUNCHER");
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse and update the same
        // PendingIntent rather than add a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notyBuilder.contentIntent = pendingIntent;

        String textok = resources.getString(R.string.notify_boton);

        IconCompat iconpen = IconCompat.createWithResource(null, "", R.drawable.ic_action_name);
        Bundle bundle = new Bundle();
        CharSequence title = NotificationBuilder.formatText(textok);
        ArrayList<RemoteInput> remoteInputs = new ArrayList<>();
        ArrayList<RemoteInput> dataRemoteInputs = new ArrayList<>();
        // Both input lists are empty, so each array becomes null and the action carries no remote
        // inputs. The action reuses the content PendingIntent, so its button also opens WebLoader.
        RemoteInput[] remoteInputsArr = remoteInputs.isEmpty() ? null : remoteInputs.toArray(new RemoteInput[remoteInputs.size()]);
        RemoteInput[] dataOnlyRemoteInputsArr = dataRemoteInputs.isEmpty() ? null : dataRemoteInputs.toArray(new RemoteInput[dataRemoteInputs.size()]);

        NotificationAction actionpen = new NotificationAction(
                iconpen, title, pendingIntent, bundle, dataOnlyRemoteInputsArr, remoteInputsArr, true, 0, true, false);
        notyBuilder.actions.add(actionpen);

        try {
            Notification notification = notyBuilder.build();
            notificationManager.notify(1, notification);
        } catch (Exception e) {;}

    }

    /**
     * Decides whether to set up the reminder, then creates the channel and the alarm. The intent
     * targets a maker-specific autostart settings screen chosen by Build.MANUFACTURER; for other
     * makers it has no component. The method continues only when no activity resolves for that
     * intent or the lookup throws; if one resolves, it returns without creating the channel or the
     * alarm.
     */
    public static void scheduleReminder(Context context) {
        boolean needPermission = false;

        try {
            Intent intent = new Intent();
            String manufacturer = android.os.Build.MANUFACTURER;
            if ("xiaomi".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            } else if ("oppo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
            } else if ("vivo".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
            } else if ("Letv".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
            } else if ("Honor".equalsIgnoreCase(manufacturer)) {
                intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
            }
            List<ResolveInfo> availableOfferings = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (availableOfferings.size() > 0) {
                needPermission = false;
            } else {
                needPermission = true;
            }
        } catch (Exception e) {
            needPermission = true;
        }
        if (!needPermission) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources resources = context.getResources();
        // Channels exist only from API 26. The channel is created only when getNotificationChannel
        // finds none, so later edits to these settings reach only devices where the channel does
        // not yet exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel("webviewappreminder");
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel("webviewappreminder", resources.getString(R.string.notify_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription(resources.getString(R.string.notify_channel_desc));
                    notificationChannel.enableVibration(false);
                    notificationChannel.enableLights(true);
                    notificationChannel.setShowBadge(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            } catch (Exception f) {;}
        }

        try {
            // The action is the app id plus ".NOTYPUBALARM", the same string onReceive compares
            // against, so both places must build it the same way.
            Intent intent = new Intent(context.getApplicationContext(), NotyPub.class);
            intent.setAction(context.getResources().getString(R.string.app_id) + ".NOTYPUBALARM");
            // The same request code and intent on every call give an equal PendingIntent, so
            // AlarmManager replaces the earlier alarm instead of stacking a second one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first alarm fires about one day after scheduling and then roughly daily.
            // ELAPSED_REALTIME counts from boot and does not wake the device, so a firing due
            // during sleep is delivered when the device next wakes.
            long firstMillis = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY;
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstMillis, AlarmManager.INTERVAL_DAY, pendingIntent);
        } catch (Exception e) {;}

    }

    /**
     * Dispatches on the broadcast action. A null action throws inside the try and is silently
     * ignored, as is any parse or preference failure.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            if (intent.getAction().equals(context.getResources().getString(R.string.app_id) + ".NOTYPUBALARM")) {
                // Timestamps are stored and compared as "yyyy/MM/dd HH:mm:ss" strings in
                // Locale.US, so the formatted value parses back the same way whatever the device
                // locale.
                String now = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)).format(Calendar.getInstance().getTime());
                final Calendar calendar = Calendar.getInstance();
                // The cutoff is now minus seven days plus three hours, so a notification is due
                // once the stored time is more than 6 days 21 hours old. For example, at day 10
                // 12:00 the cutoff is day 3 15:00: a stored day 3 14:00 triggers, and day 3 16:00
                // does not.
                calendar.add(Calendar.DATE, -7);
                calendar.add(Calendar.HOUR, 3);
                String limit = (new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)).format(calendar.getTime());
                SharedPreferences myPrefs = context.getSharedPreferences("shareprefs", Context.MODE_PRIVATE);
                // A missing "notyinit" defaults to now, which is never before the cutoff, so no
                // notification is shown until the key has been written.
                Date lastVisit = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(myPrefs.getString("notyinit", now));
                Date limitDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).parse(limit);
                if (lastVisit.before(limitDate)) {
                    showNotification(context);
                    // The current time is stored even if posting failed, because showNotification
                    // swallows its own exceptions; storing it restarts the week-long wait.
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    prefsEditor.putString("notyinit", now);
                    prefsEditor.apply();
                }

            } else if ((intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) || (intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON"))
                    || (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {
                // Boot and package-replaced broadcasts re-run scheduleReminder because a reboot
                // clears the repeating alarm.
                scheduleReminder(context);
            }
        } catch (Exception e) {}

    }
}
