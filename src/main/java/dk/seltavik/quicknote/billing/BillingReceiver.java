/*
 * Broadcast receiver that passes every broadcast it gets to an optional callback and ignores the
 * intent's contents. Which broadcasts arrive depends on the filter it is registered with, and a
 * null callback makes it do nothing.
 */
package dk.seltavik.quicknote.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingReceiver extends BroadcastReceiver {
    private final Callback callback;

    public BillingReceiver(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback != null)
            callback.onBillingEvent();
    }

    public interface Callback {
        void onBillingEvent();
    }
}
