/*
 * Starts the app once under Robolectric and prints its state. It also holds the static helpers the
 * other test classes import. The helpers cover binding a billing binder, draining the main looper,
 * tapping the toolbar's check button, and running intents queued for QuickNoteIntentService. They
 * also read the active notifications. bindStore must run before the activity starts, because setup
 * binds the service while the activity is created.
 */
package dk.seltavik.quicknote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Starts the app with Robolectric as its Android host (README: the start command). It does the
 * host's part only: binds the store's billing stand-in, launches the launcher activity, types the
 * note given as -Dnote, taps the check button, hands the started service intents to the service as
 * Android would, and prints the notifications shown.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickNoteStart {

    @Test
    public void start() {
        bindStore(new UnpaidBillingService());
        QuickNoteActivity activity = Robolectric.setupActivity(QuickNoteActivity.class);
        idle();
        // Without -Dnote, nothing is typed and only the launch state and any existing
        // notifications are printed.
        String note = System.getProperty("note");
        if (note != null) {
            ((EditText) activity.findViewById(R.id.note_text)).setText(note);
            tapCheck(activity);
        }
        handStartedServices();
        System.out.println("premium button shown: " + (activity.findViewById(R.id.premium_button).getVisibility() == View.VISIBLE));
        for (StatusBarNotification posted : notifications()) {
            // contentView is a RemoteViews; applying it inflates real views, so the printed text
            // and background can be read from them.
            View view = posted.getNotification().contentView.apply(app(), null);
            // Masking with 0xFFFFFF drops the alpha so %06X prints RGB only; for example,
            // 0xFFFF0000 prints as FF0000.
            System.out.printf("notification %d: \"%s\", colour #%06X, %s%n", posted.getId(),
                    ((TextView) view.findViewById(R.id.notification_text)).getText(),
                    ((ColorDrawable) view.findViewById(R.id.notification_background).getBackground()).getColor() & 0xFFFFFF,
                    (posted.getNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0 ? "pinned" : "not pinned");
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the main looper, including callbacks posted by bindService,
        // broadcasts and clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's part: the store answers the billing bind intent with this binder. */
    static void bindStore(IBinder store) {
        // Robolectric hands store to the ServiceConnection of a later bindService call.
        // BillingHelper reads it through Stub.asInterface, so store must be an in-process
        // IInAppBillingService.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    /** Taps the toolbar's navigation button (the check, or the back arrow in history). */
    static void tapCheck(QuickNoteActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // The button is found by its content description; get(0) throws IndexOutOfBoundsException
        // if no view matches.
        activity.findViewById(R.id.note_toolbar).findViewsWithText(found, activity.getText(R.string.post_note_button), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    /** Hands every intent started for QuickNoteIntentService to that service. */
    static void handStartedServices() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so the loop stops when the queue
        // is empty. Services started while an intent is handled are picked up in the same loop.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // Intents for other components are consumed and dropped. Each matching intent gets a
            // fresh service and is handled synchronously on the test thread.
            if (new ComponentName(app(), QuickNoteIntentService.class).equals(intent.getComponent()))
                Robolectric.setupService(QuickNoteIntentService.class).onHandleIntent(intent);
        }
        // This idle runs anything the service posted back to the main looper, such as notification
        // updates.
        idle();
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static StatusBarNotification[] notifications() {
        // Returns the notifications Robolectric currently records as posted and not yet cancelled.
        return notificationManager().getActiveNotifications();
    }
}
