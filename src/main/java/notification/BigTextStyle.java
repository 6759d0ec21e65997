package notification;

/**
 * Big text style of a notification.
 */
public class BigTextStyle {
    public CharSequence bigText;
    public NotificationBuilder builder;
}
