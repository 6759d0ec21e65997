package notification;

/**
 * A reply field of a notification action; the app's actions take none.
 */
public class RemoteInput {
}
