package playlist2;

/**
 * Told when the UPnP player of a subscribed device starts and stops (CHControl.addSubscription).
 */
public interface SubscriptionListener {

    public void onStarted();

    public void onStopped();
}
