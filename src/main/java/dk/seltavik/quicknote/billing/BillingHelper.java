/*
 * Connects the app to the store's in-app billing service for a single premium product and reports
 * every outcome to a Listener as an int code. startSetup binds the service. onServiceConnected
 * then checks billing support, registers a receiver for purchase-update broadcasts and queries the
 * inventory, which runs again on every such broadcast. launchPurchaseFlow opens the store's buy
 * screen under a request code that handleActivityResult later matches. Inventory and purchase
 * results both pass through verify, which checks the RSA signature and then the developer payload.
 * dispose undoes the receiver and the bind, and marks the helper so that a connection arriving
 * later is ignored.
 */
package dk.seltavik.quicknote.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to the app store's in-app billing service (API version 3) for the one premium product.
 * Results go to the Listener; codes are the store's response codes or the negative ones below.
 */
public class BillingHelper {
    private static final String TAG = BillingHelper.class.getSimpleName();

    static final String PREMIUM_SKU = "premium_upgrade";
    /**
     * These codes are negative so they never collide with the store's codes 0 to 8, which index
     * DESCRIPTIONS; getResponseDescription maps them back to text.
     */
    static final int REMOTE_EXCEPTION = -1001;
    static final int SEND_INTENT_FAILED = -1002;
    static final int VERIFICATION_FAILED = -1003;
    static final int UNKNOWN_PURCHASE_RESPONSE = -1004;

    private static final int API_VERSION = 3;
    private static final String TYPE = "inapp";

    /**
     * verifyDeveloperPayload is asked during verify, after the signature has already passed;
     * returning false makes that purchase count as unverified.
     */
    public interface Listener {
        void onQueryInventoryFinished(int result, boolean premium);
        boolean verifyDeveloperPayload(String payload);
        void onSetupFailed(int result);
        void onPurchaseFinished(int result);
    }

    private final Context context;
    private final Listener listener;
    private final String publicKey;
    private boolean debug;
    private boolean bound;
    private boolean disposed;
    /**
     * -1 means no purchase flow is pending. handleActivityResult rejects every negative code, so
     * this value can never match.
     */
    private int requestCode = -1;
    private IInAppBillingService service;
    private BillingReceiver receiver;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A bind can complete after dispose. Without this return the helper would register a
            // receiver that dispose has already passed over, and it would never be unregistered.
            if (disposed)
                return;
            service = IInAppBillingService.Stub.asInterface(binder); // null if nothing answers
            // 3 is "Billing unavailable" in DESCRIPTIONS, and it is reported when asInterface
            // finds no billing interface on the binder.
            int code = 3;
            try {
                if (service != null)
                    code = service.isBillingSupported(API_VERSION, context.getPackageName(), TYPE);
            } catch (RemoteException e) {
                code = REMOTE_EXCEPTION;
            }
            // Any nonzero code ends setup here, so no receiver is registered and no inventory
            // query runs.
            if (code != 0) {
                listener.onSetupFailed(code);
                return;
            }
            // Re-querying on each broadcast lets purchases made outside launchPurchaseFlow reach
            // onQueryInventoryFinished.
            receiver = new BillingReceiver(new BillingReceiver.Callback() {
                @Override
                public void onBillingEvent() {
                    queryInventory();
                }
            });
            context.registerReceiver(receiver,
                    new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
            queryInventory();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once this is null, queryInventory returns without calling the listener and
            // launchPurchaseFlow reports 3, until the service connects again.
            service = null;
        }
    };

    public BillingHelper(Context context, Listener listener, String base64PublicKey) {
        this.context = context;
        this.listener = listener;
        this.publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    /** Binds the store's billing service; the result arrives at the listener. */
    public void startSetup() {
        // Since Android 5, bindService throws on an implicit intent, so the store's package is set
        // explicitly.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        // bound is recorded so that dispose calls unbindService only after a successful bind;
        // unbinding a connection that was never bound throws IllegalArgumentException.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!bound)
            listener.onSetupFailed(3);
    }

    private void queryInventory() {
        // When there is no service the listener gets no callback at all.
        if (service == null)
            return;
        boolean premium = false;
        int code;
        try {
            // A null continuation token asks the store for its first page of purchases.
            Bundle b = service.getPurchases(API_VERSION, context.getPackageName(), TYPE, null);
            code = responseCode(b);
            if (code == 0) {
                List<String> items = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The three lists are parallel by index. For example, with items ["x",
                // "premium_upgrade"], only index 1 reaches verify, because && short-circuits. Null
                // or shorter data or signature lists throw, and the catch below handles that.
                for (int i = 0; items != null && i < items.size(); i++)
                    premium |= PREMIUM_SKU.equals(items.get(i)) && verify(data.get(i), sigs.get(i));
            }
        } catch (Exception e) { // also a malformed bundle
            Log.w(TAG, "Querying purchases failed", e);
            // Every failure reports REMOTE_EXCEPTION with premium still false.
            code = REMOTE_EXCEPTION;
        }
        logDebug("Inventory: " + getResponseDescription(code) + ", premium " + premium);
        // Each query that reaches the service calls the listener exactly once, on success or
        // failure.
        listener.onQueryInventoryFinished(code, premium);
    }

    /** Asks the store for the premium product; the result arrives through handleActivityResult. */
    public void launchPurchaseFlow(Activity act, int requestCode, String payload) {
        // A purchase started before setup connects, or after dispose, is reported as 3.
        if (service == null) {
            listener.onPurchaseFinished(3);
            return;
        }
        try {
            Bundle b = service.getBuyIntent(API_VERSION, context.getPackageName(), PREMIUM_SKU,
                    TYPE, payload);
            int code = responseCode(b);
            // A nonzero code, for example 4 ("Item unavailable"), ends the flow before any store
            // screen is shown.
            if (code != 0) {
                listener.onPurchaseFinished(code);
                return;
            }
            PendingIntent pi = b.getParcelable("BUY_INTENT");
            // The code is stored before starting the screen so handleActivityResult can match the
            // result. The catch resets it, so a stray result is not taken for a purchase.
            this.requestCode = requestCode;
            // The empty fill-in Intent and the three zero flag and mask arguments leave the
            // store's PendingIntent unchanged.
            act.startIntentSenderForResult(pi.getIntentSender(), requestCode, new Intent(),
                    0, 0, 0);
        } catch (Exception e) {
            Log.w(TAG, "Launching purchase flow failed", e);
            this.requestCode = -1;
            // A missing BUY_INTENT leaves pi null, and the resulting NullPointerException is
            // reported here as SEND_INTENT_FAILED, as is a failed send.
            listener.onPurchaseFinished(e instanceof RemoteException
                    ? REMOTE_EXCEPTION : SEND_INTENT_FAILED); // also a missing BUY_INTENT
        }
    }

    /** Returns false unless requestCode belongs to a launched purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For example, with 7 stored, only a result for request code 7 is handled. Any other
        // result returns false so the caller can process it itself.
        if (requestCode < 0 || requestCode != this.requestCode)
            return false;
        // Clearing the code first makes a second delivery of the same result return false.
        this.requestCode = -1;
        if (resultCode == Activity.RESULT_OK) {
            // A null data Intent, or a missing extra, leads to VERIFICATION_FAILED.
            boolean ok = data != null && verify(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onPurchaseFinished(ok ? 0 : VERIFICATION_FAILED);
        } else {
            // A cancel maps to 1 ("User cancelled"); any other result code becomes
            // UNKNOWN_PURCHASE_RESPONSE.
            listener.onPurchaseFinished(resultCode == Activity.RESULT_CANCELED
                    ? 1 : UNKNOWN_PURCHASE_RESPONSE);
        }
        return true;
    }

    public void dispose() {
        // disposed is set before anything else so that a connection callback arriving later
        // returns at once.
        disposed = true;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
        // With service null, later queries return at once and later purchases report 3.
        service = null;
    }

    /** True only if the signature and the developer payload verify; any failure is false. */
    private boolean verify(String purchaseData, String signature) {
        try {
            // The key is decoded on every call from Base64 X.509 (SubjectPublicKeyInfo) bytes; a
            // malformed key throws and verification returns false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes("UTF-8"));
            // The signature covers the exact UTF-8 bytes of the purchase JSON string, so the
            // string must be passed on unparsed.
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
                return false;
            // optString gives "" when the JSON has no developerPayload, and that empty string
            // still goes to the listener.
            return listener.verifyDeveloperPayload(
                    new JSONObject(purchaseData).optString("developerPayload"));
        } catch (Exception e) {
            logDebug("Verification failed: " + e);
            return false;
        }
    }

    /** A missing code means OK; a missing bundle is an error. */
    private static int responseCode(Bundle b) {
        // For example, a null bundle gives 6, which getResponseDescription renders as "Error".
        return b == null ? 6 : b.getInt("RESPONSE_CODE");
    }

    /**
     * The array index equals the store's response code, from 0 ("OK") to 8 ("Item not owned").
     */
    private static final String[] DESCRIPTIONS = {"OK", "User cancelled", "Service unavailable",
            "Billing unavailable", "Item unavailable", "Developer error", "Error",
            "Item already owned", "Item not owned"};

    public static String getResponseDescription(int code) {
        // For example, 7 gives "Item already owned", -1003 gives "Verification failed" and 42
        // gives "Unknown 42".
        if (code >= 0 && code < DESCRIPTIONS.length)
            return DESCRIPTIONS[code];
        switch (code) {
            case REMOTE_EXCEPTION: return "Remote exception";
            case SEND_INTENT_FAILED: return "Send intent failed";
            case VERIFICATION_FAILED: return "Verification failed";
            case UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            default: return "Unknown " + code;
        }
    }

    private void logDebug(String msg) {
        if (debug)
            Log.d(TAG, msg);
    }
}
