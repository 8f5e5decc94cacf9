/*
 * Drives QuickNoteActivity under Robolectric against billing services bound through bindStore, and
 * checks what the user sees. The tests cover the premium button, the error dialogs for a refused
 * purchase, a failed setup and an unverifiable purchase, and the extra inventory query that a
 * purchase-update broadcast triggers. PurchasingStore shares the inventoryQueries counter with the
 * test that reads it.
 */
package dk.seltavik.quicknote;

import static dk.seltavik.quicknote.QuickNoteStart.*;
import static dk.seltavik.quicknote.QuickNoteTest.dialogMessage;
import static dk.seltavik.quicknote.QuickNoteTest.menu;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.UnpaidBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * This field starts at zero for every test, because JUnit creates a new instance for each test
     * method.
     */
    private int inventoryQueries;

    /** A store that lets the purchase start; what comes back is up to the test. */
    private class PurchasingStore extends UnpaidBillingService {
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            inventoryQueries++;
            return super.getPurchases(apiVersion, packageName, type, continuationToken);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            // Any non-null PendingIntent lets launchPurchaseFlow reach startIntentSenderForResult
            // and record its request code.
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }
    }

    /**
     * idle drains the main looper so that billing callbacks and dialogs posted during setup exist
     * before any assertion runs.
     */
    private static QuickNoteActivity launch() {
        QuickNoteActivity activity = Robolectric.setupActivity(QuickNoteActivity.class);
        idle();
        return activity;
    }

    @Test
    public void unpaidUserSeesThePremiumButtonAndARefusedPurchase() {
        bindStore(new UnpaidBillingService());
        QuickNoteActivity activity = launch();
        Button premium = activity.findViewById(R.id.premium_button);
        assertEquals(View.VISIBLE, premium.getVisibility());

        premium.performClick();
        idle();
        // The dialog shows getResponseDescription's text for the code that reached
        // onPurchaseFinished.
        assertEquals("Error purchasing: Item unavailable", dialogMessage());
        assertEquals(activity.getString(R.string.billing_premium_button_buy), premium.getText().toString());
        assertTrue(premium.hasOnClickListeners());

        // the premium dialog's upgrade starts the purchase flow too
        menu(activity, R.id.menu_note_color_blue);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Error purchasing: Item unavailable", dialogMessage());
    }

    @Test
    public void withoutAStoreSetupFailsAndBillingIsNotAvailable() {
        QuickNoteActivity activity = launch();
        // "Billing unavailable" is the text for code 3, which startSetup or onServiceConnected
        // reports when no store service answers the bind.
        assertEquals("Problem setting up in-app billing: Billing unavailable", dialogMessage());

        activity.findViewById(R.id.premium_button).performClick();
        idle();
        assertEquals("Billing not available", dialogMessage());
    }

    @Test
    public void purchaseResultThatDoesNotVerifyLeavesTheUserUnpaid() {
        bindStore(new PurchasingStore());
        QuickNoteActivity activity = launch();
        activity.findViewById(R.id.premium_button).performClick();
        idle();

        // This signature does not verify against the app's key, so verify returns false.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"premium_upgrade\"}").putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        // onActivityResult is protected and so is reached by reflection. Request code 0 must equal
        // the code the activity passed to launchPurchaseFlow, or handleActivityResult ignores the
        // result.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data));
        idle();
        assertEquals("Error purchasing: Verification failed", dialogMessage());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premium_button).getVisibility());
    }

    @Test
    public void billingBroadcastQueriesTheInventoryAgain() {
        bindStore(new PurchasingStore());
        launch();
        // The first query comes from onServiceConnected. The broadcast reaches the receiver
        // registered there, which queries again.
        assertEquals(1, inventoryQueries);
        app().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        idle();
        assertEquals(2, inventoryQueries);
    }
}
