/*
 * Gathers a notification's title, text, large icon, priority, category, visibility, tap intent,
 * big-text style and buttons in public fields, and build copies them into a platform
 * Notification.Builder. From API 26 that builder is tied to channelId; on older releases the
 * channel id is not passed. The small icon and the flags sit in a scratch Notification: build
 * passes the icon to setSmallIcon and ORs the flags into the finished notification.
 */
package notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

/**
 * Collects a notification's parts and builds it on its channel.
 */
public class NotificationBuilder {
    // Longest text a notification keeps.
    public static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    // Holds the small icon and the flags.
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public Bitmap largeIcon;
    public int priority;
    public BigTextStyle style;
    public String category;
    public int visibility;
    public PendingIntent contentIntent;
    public final ArrayList<NotificationAction> actions = new ArrayList<>();

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Cuts the text to the maximum length; null stays null.
     */
    public static CharSequence formatText(CharSequence text) {
        // Example: a 6000-char text returns its first 5120 chars, while one of 5120 chars or fewer
        // comes back as the same object.
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void setStyle(BigTextStyle style) {
        // The back link is set only when the style changes; passing null clears the style and
        // leaves the old style's builder field as it was.
        if (this.style != style) {
            this.style = style;
            if (style != null) {
                style.builder = this;
            }
        }
    }

    public Notification build() {
        // Below API 26 the channel-less constructor is the only one available, so channelId is not
        // used there.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setLargeIcon(largeIcon)
                .setPriority(priority)
                .setCategory(category)
                .setVisibility(visibility)
                .setContentIntent(contentIntent);
        // Only the big text is copied; the style's builder field plays no part here.
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
        }
        for (NotificationAction action : actions) {
            // Icon-based action builders need API 23, so older releases get the icon's mInt1 as a
            // resource id.
            Notification.Action.Builder actionBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? new Notification.Action.Builder(action.icon.toIcon(context), action.title, action.actionIntent)
                    : new Notification.Action.Builder(action.icon.mInt1, action.title, action.actionIntent);
            builder.addAction(actionBuilder.addExtras(action.extras).build());
        }
        Notification built = builder.build();
        // OR keeps the flags the platform builder set and adds the caller's, such as
        // FLAG_AUTO_CANCEL if it was set in notification.flags.
        built.flags |= notification.flags;
        return built;
    }
}
