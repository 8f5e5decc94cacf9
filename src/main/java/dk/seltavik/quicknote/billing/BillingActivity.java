/*
 * Base activity that ties a premium purchase button to in-app billing through BillingHelper, whose
 * results come back through the Listener methods here. onPostCreate gets the button and starts
 * helper setup. A setup failure disposes of the helper, while a finished inventory query or
 * purchase updates the premium flag and the button. The button is hidden once premium is true;
 * otherwise it switches between a wait label with no click handler and a buy label. Subclasses
 * supply the button, the request code and the three strings joined into the helper's key.
 */
package dk.seltavik.quicknote.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import dk.seltavik.quicknote.R;

public abstract class BillingActivity extends AppCompatActivity implements BillingHelper.Listener {
    private static final String TAG = BillingActivity.class.getSimpleName();
    /**
     * Null before onPostCreate, after a setup failure and after onDestroy; callbacks check it
     * before use.
     */
    private BillingHelper billingHelper;
    private Button premiumButton;
    /**
     * Starts false and becomes true only after a successful inventory query or purchase; it is not
     * saved when the activity is recreated.
     */
    protected boolean premium = false;

    private final View.OnClickListener buttonListener = new ButtonClickListener();

    /**
     * Removing the listener while processing means extra taps cannot start a second purchase flow.
     */
    private void setBuyButtonState(boolean processing) {
        premiumButton.setOnClickListener(processing ? null : buttonListener);
        premiumButton.setText(processing ? R.string.billing_premium_button_wait : R.string.billing_premium_button_buy);
    }

    private void showError(String message) {
        Log.e(TAG, message);

        new AlertDialog.Builder(this, R.style.BillingDialogTheme)
                .setTitle(R.string.billing_error_dialog_title)
                .setMessage(message)
                .setPositiveButton(R.string.billing_error_dialog_button, null)
                .create().show();
    }

    /**
     * A result of 0 counts as success; any other code keeps the premium flag unchanged and shows
     * the code's description.
     */
    @Override
    public void onQueryInventoryFinished(int result, boolean premium) {
        Log.d(TAG, "Query inventory finished.");

        // The helper is gone, for example after a setup failure, so only the button is refreshed.
        if (billingHelper == null) {
            updateButtonVisibility();
            return;
        }

        if (result != 0) {
            updateButtonVisibility();
            showError("Failed to query inventory: " + BillingHelper.getResponseDescription(result));
        } else {
            this.premium = premium;

            Log.d("NS", "Query inventory was successful. In-App-Billing Premium = " + premium);

            updateButtonVisibility();
            setBuyButtonState(false);

            Log.d(TAG, "Shortcuts and UI updated with new inventory state.");
        }
    }

    @Override
    public boolean verifyDeveloperPayload(String payload) {
        Log.d("NS", "verifying payload: " + payload);

        // the payload is accepted without verification
        return true;
    }

    /**
     * Clearing the reference makes later purchase attempts show "Billing not available" instead of
     * using a disposed helper.
     */
    @Override
    public void onSetupFailed(int result) {
        showError("Problem setting up in-app billing: " + BillingHelper.getResponseDescription(result));

        billingHelper.dispose();
        billingHelper = null;
        updateButtonVisibility();
    }

    /**
     * The upgrade button goes through the same launchPurchase path as the buy button.
     */
    protected void showPremiumDialog(String message) {
        new AlertDialog.Builder(this, R.style.BillingDialogTheme)
                .setTitle(R.string.billing_premium_dialog_title)
                .setMessage(message)
                .setNegativeButton(R.string.billing_premium_dialog_button_cancel, null)
                .setPositiveButton(R.string.billing_premium_dialog_button_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchPurchase();
                    }
                })
                .create().show();
    }

    /**
     * On success premium becomes true, so updateButtonVisibility hides the button.
     */
    @Override
    public void onPurchaseFinished(int result) {
        Log.d(TAG, "Purchase finished: " + BillingHelper.getResponseDescription(result));

        // If application quits, billing helper is disposed.
        if (billingHelper == null)
            return;

        if (result != 0) {
            Log.d("NS", "Purchase failed.");
            showError("Error purchasing: " + BillingHelper.getResponseDescription(result));
            setBuyButtonState(false);
            return;
        }

        premium = true;

        Log.d(TAG, "Purchase was successful.");

        updateButtonVisibility();
        setBuyButtonState(false);
    }

    protected abstract Button purchaseButton();

    protected abstract int purchaseRequestCode();

    protected abstract String skuPrefix();

    protected abstract String skuSuffix();

    protected abstract String skuMiddle();

    /**
     * Relies on premiumButton being set; onResume runs after onPostCreate, so it has been assigned
     * by then.
     */
    protected void updateButtonVisibility() {
        premiumButton.setVisibility(premium ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode: " + requestCode);

        // With no helper, the purchase result is dropped.
        if (billingHelper == null)
            return;

        // Pass on the activity result to the helper for handling
        if (billingHelper.handleActivityResult(requestCode, resultCode, data))
            Log.i(TAG, "onActivityResult handled by BillingHelper.");
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            launchPurchase();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("NS", "Destroying billing helper.");
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    /**
     * Setup runs here rather than in onCreate, so views a subclass creates in its own onCreate
     * exist when purchaseButton is called.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        premiumButton = purchaseButton();
        if (premiumButton != null)
            premiumButton.setOnClickListener(buttonListener);

        // the key is assembled from pieces supplied by the subclass
        String base64EncodedPublicKey = skuPrefix() + skuMiddle() + skuSuffix();

        billingHelper = new BillingHelper(this, this, base64EncodedPublicKey);

        // Debug logging
        billingHelper.enableDebugLogging(true);

        // Start setup
        billingHelper.startSetup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateButtonVisibility();
    }

    /**
     * The button stays in its wait state until onPurchaseFinished or a successful inventory query
     * resets it.
     */
    public void launchPurchase() {
        if (billingHelper == null) {
            showError("Billing not available");
        } else {
            Log.d(TAG, "Launching purchase flow for premium upgrade.");

            setBuyButtonState(true);

            billingHelper.launchPurchaseFlow(this, purchaseRequestCode(), "");
        }
    }
}
