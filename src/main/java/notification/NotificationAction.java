/*
 * Holds one notification button's icon, title, pending intent and extras in final fields, which
 * NotificationBuilder.build reads to make each platform action.
 */
package notification;

import android.app.PendingIntent;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

/**
 * A button of a notification.
 */
public class NotificationAction {
    /**
     * From API 23 build turns this into an Icon; on older releases it uses mInt1 as the icon
     * resource.
     */
    public final IconCompat icon;
    public final CharSequence title;
    public final PendingIntent actionIntent;
    public final Bundle extras;

    public NotificationAction(IconCompat icon, CharSequence title, PendingIntent intent, Bundle extras,
                              RemoteInput[] dataOnlyRemoteInputs, RemoteInput[] remoteInputs,
                              boolean allowGeneratedReplies, int semanticAction, boolean showsUserInterface,
                              boolean isContextual) {
        this.icon = icon;
        this.title = title;
        this.actionIntent = intent;
        this.extras = extras;
    }
}
