// Stand-in for Google Play in-app billing (no store here): it answers unpaid. Only a test's own
// call to setBought marks a SKU bought; answers come later on the main thread, as the store's do.
package barcelona.develop.android.CalidadSuministro.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public interface SetupListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    private static final Set<String> bought = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /** For tests only: marks a SKU bought (or not) in the store. */
    public static synchronized void setBought(String sku, boolean isBought) {
        if (isBought) bought.add(sku); else bought.remove(sku);
    }

    public IabHelper(Context context, String publicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    /**
     * Answers OK at once, with no connection to any billing service to set up.
     */
    public void startSetup(final SetupListener listener) {
        answer(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryListener listener) throws AsyncInProgressException {
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : bought) inventory.addPurchase(new Purchase(sku, ""));
        }
        answer(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Ignores every argument and always answers BILLING_UNAVAILABLE with a null purchase, where
     * Play would show its purchase screen.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final PurchaseListener listener, String payload) throws AsyncInProgressException {
        answer(new Runnable() {
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE, "No store to buy from."), null);
            }
        });
    }

    /**
     * Always false: no activity result is ever taken as the purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void answer(final Runnable callback) {
        handler.post(new Runnable() {
            public void run() {
                if (!disposed) callback.run();
            }
        });
    }
}
