/*
 * Runs the purchase screen, which turns on a premium flag held in MainMenuFragment either through
 * in-app billing or by typing an activation code. onCreateView reads the device id, asks for an
 * account, and starts billing setup; setup queries the inventory, and inventoryListener and
 * purchaseListener set the flag and repaint the labels. Typed codes are compared with truncated
 * SHA-256 hex strings built from the account email, which arrives later in onActivityResult. The
 * billing helper and receiver are static fields, so they are shared across instances;
 * onDestroyView disposes the helper and persists both flags to default shared preferences.
 */
package barcelona.develop.android.CalidadSuministro;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.AccountPicker;

import barcelona.develop.android.CalidadSuministro.billing.IabHelper;
import barcelona.develop.android.CalidadSuministro.billing.IabResult;
import barcelona.develop.android.CalidadSuministro.billing.Inventory;
import barcelona.develop.android.CalidadSuministro.billing.Purchase;
import barcelona.develop.android.CalidadSuministro.billing.StateReceiver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public class PurchaseFragment extends Fragment {

    /**
     * Lowercase hex digits, indexed by a nibble value 0..15.
     */
    private static final char[] hexDigits = {'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Set by requestAccount from the first three characters of ANDROID_ID, so activation codes are
     * tied to the device as well as the account.
     */
    ImageButton codeActivationButton, playstore_button;
    TextView activation_code, user_code;
    EditText activation_textbox;
    String accountEmail = new String();
    /**
     * Never assigned, so it keeps Java's int default of 0 and permission requests use request code
     * 0.
     */
    int permissionRequestCode;
    String deviceId = new String();
    /**
     * codigoUsuario mirrors the activation text box on every edit, and codigoUsuarioSHA holds the
     * account-only expected code.
     */
    String codigoUsuario = new String(), codigoUsuarioSHA = new String();
    String CS_CALIDAD_IEC4 = new String();
    /**
     * Tracks whether the activation-code panel is shown, so each tap on the activation button
     * toggles it.
     */
    boolean activation_field = false;



    /**
     * Static, so a new fragment instance replaces the previous helper. onDestroyView and a failed
     * setup set it to null, which the listeners check before they act.
     */
    public static IabHelper billingHelper = null;
    public static StateReceiver billingReceiver = null;

    /**
     * Writes two hex digits per byte, high nibble first, with a dash after each of the first three
     * bytes only. For {0x1A, 0x00, 0xFF, 0x7B} the result is "1a-00-ff-7b", 11 characters, which
     * is the length the activation box waits for.
     */
    public static String toHex(byte[] bytes) {
        StringBuffer buff = new StringBuffer(bytes.length * 2 + 4);
        int quatre = 1;
        for (byte b : bytes) {
            buff.append(hexDigits[(b & 0xf0) >> 4]);
            buff.append(hexDigits[b & 0x0f]);
            if ( quatre < 4 ) {
                buff.append("-");
                quatre++;
            }
        }
        return buff.toString();
    }

    /**
     * Closes the soft keyboard for the window that v belongs to.
     */
    public static void hideKeyboard(Context c, View v) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                c.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * Stores both flags as the strings "true" or "false" rather than as booleans, so anything
     * reading these keys must parse strings.
     */
    public static void savePurchaseState(Context ctx) {
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        defaultPreferences.edit().putString("sku_premium_calidad",
                (MainMenuFragment.premiumCalidad ? "true" : "false")).apply();

        defaultPreferences.edit().putString("2_dias_demo_ON",
                (MainMenuFragment.demo2Days ? "true" : "false")).apply();
    }

    /**
     * Hides both purchase selectors and shows both labels. When premiumCalidad is set, both labels
     * are also given the premium-active colour.
     */
    private void showPurchaseOptions( View mainView ) {
        // quita  los selectores
        mainView.findViewById(R.id.selector_compra_iec).setVisibility(View.GONE);
        mainView.findViewById(R.id.selector_compra_instant_iec).setVisibility(View.GONE);

        // enciende los labels
        TextView compra_iec = (TextView) mainView.findViewById(R.id.compra_IEC);
        compra_iec.setVisibility(View.VISIBLE);
        TextView compra_inst_iec = (TextView) mainView.findViewById(R.id.compra_Instant_IEC);
        compra_inst_iec.setVisibility(View.VISIBLE);

        if (MainMenuFragment.premiumCalidad) {
            compra_iec.setTextColor(ContextCompat.getColor(getContext(), R.color.button_premium_active_color));
            // remove selector
            mainView.findViewById(R.id.selector_compra_iec).setVisibility(View.GONE);
        }
        if (MainMenuFragment.premiumCalidad) {
            compra_inst_iec.setTextColor(ContextCompat.getColor(getContext(), R.color.button_premium_active_color));
            // remove selector
            mainView.findViewById(R.id.selector_compra_instant_iec).setVisibility(View.GONE);
        }
    }
//////////////////////////////// OWN CODE ACTIVATION ///////////////////////
    public static byte[] sampleBytes(byte[] input) {
        byte[] newBuff = new byte[32/8] ;
        int position = 5;
        for ( int i = 0 ; i < newBuff.length ; i++ ) {
            newBuff[i] = input[position];
            position += position;
            if (position >= 30)
                position = 4;
        }
        return newBuff;
    }

    /**
     * Hashes the text with the platform default charset, samples 4 digest bytes and formats them
     * as "xx-xx-xx-xx".
     */
    public static String sha256Hex(String text) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(text.getBytes());
        byte[] digest = md.digest();
        byte[] bytes = sampleBytes( digest ) ;
        return toHex(bytes);
    }

    /**
     * Unregisters and disposes only what exists, then saves the purchase flags, so any activation
     * or purchase made on this screen is persisted when its view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (billingReceiver != null) {
            getContext().unregisterReceiver(billingReceiver);
        }

        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }

        savePurchaseState(getContext());
        MainMenuFragment.firstLaunch = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_compra, container, false);

        codeActivationButton = (ImageButton) rootView.findViewById(R.id.codigo_activacion);
        playstore_button = (ImageButton) rootView.findViewById(R.id.iec_playstore);
        ImageButton playstore_instant_button = (ImageButton) rootView.findViewById(R.id.instant_iec_playstore);
        // requestAccount sets deviceId synchronously, so it must run before the activation label
        // below is built. The email only arrives later through onActivityResult.
        requestAccount();

        user_code = (TextView) rootView.findViewById(R.id.user_code_IEC);
        activation_textbox = (EditText) rootView.findViewById(R.id.IEC_activation_code);
        activation_code = (TextView) rootView.findViewById(R.id.activation_code);
        activation_code.setText("55-" + deviceId);

        showPurchaseOptions(rootView);

        final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new IabHelper(getContext(), base64EncodedPublicKey);
        billingHelper.enableDebugLogging(false);

        // Once setup succeeds, the inventory query marks already-owned purchases as premium.
        billingHelper.startSetup(new IabHelper.SetupListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    billingHelper = null;
                }
                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null)
                    return;
                // do queries to see which items could be purchased
                try {
                    billingHelper.queryInventoryAsync(inventoryListener);
                } catch (IabHelper.AsyncInProgressException ex) { Log.d(TAG, "problem downloading pruchased items"); }
            }
        });

        playstore_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (billingHelper != null) {
                    try {
                        // LAUNCH THE FLOW FOR PURCHASE
                        billingHelper.launchPurchaseFlow(getActivity(), "sku_premium_calidad",
                                111, purchaseListener, "compraIEC " + accountEmail);
                    } catch (IabHelper.AsyncInProgressException ex) { Log.d(TAG, "error purchasing product"); }
                } else {
                    Toast toast = Toast.makeText(getContext(), R.string.error_conexion_APPBilling, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
        codeActivationButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If no account has been chosen, the picker is launched again. The label is filled
                // at once, so it can stay empty until the user reopens the panel after picking.
                if (!activation_field) {
                    rootView.findViewById(R.id.entrar_codigo_activacion).setVisibility(View.VISIBLE);
                    activation_field = true;
                    if ( Objects.equals(accountEmail, "") ) {
                        requestAccount();
                    }
                    user_code.setText(accountEmail);
                } else {
                    rootView.findViewById(R.id.entrar_codigo_activacion).setVisibility(View.GONE);
                    activation_field = false;
                }
            }
        });
        activation_textbox.addTextChangedListener(new TextWatcher() {

            // TextWatcher calls onTextChanged before afterTextChanged, so codigoUsuario already
            // holds the new text here. The check runs only at exactly 11 characters, the length of
            // a sha256Hex result.
            public void afterTextChanged(Editable s) {
                // activation codes are checked once 11 characters have been typed
                if (codigoUsuario.length() == 11) {
                    hideKeyboard(getContext(), rootView);
                    try {
                        // expected codes for this account (and device)
                        CS_CALIDAD_IEC4 = sha256Hex( accountEmail + "LICENSE_SALT_PLACEHOLDER" + deviceId);
                        codigoUsuarioSHA = sha256Hex( accountEmail + "MASTER_LICENSE_SALT_PLACEHOLDER");
                    } catch (NoSuchAlgorithmException nsae) { }
                    Toast toast;
                    if (Objects.equals(CS_CALIDAD_IEC4, codigoUsuario) ) {
                        MainMenuFragment.premiumCalidad = true;
                        toast = Toast.makeText(getContext(), R.string.codigo_OK, Toast.LENGTH_SHORT);
                    } else if (Objects.equals(codigoUsuarioSHA, codigoUsuario) ) {
                        MainMenuFragment.premiumCalidad = true;
                        toast = Toast.makeText(getContext(), R.string.codigo_OK, Toast.LENGTH_SHORT);
                    } else if ( Objects.equals( "dd-ee-mm-oo", codigoUsuario ) ) {
                        MainMenuFragment.demo2Days = true;
                        toast = Toast.makeText(getContext(), R.string.codigo_OK, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getContext(), R.string.codigo_KO, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    // Saving immediately makes an accepted code persist even if the view is never
                    // destroyed normally.
                    savePurchaseState(getContext());
                    // update labels and quitar selectores
                    showPurchaseOptions(rootView);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                codigoUsuario = s.toString();
            }

        });

        return rootView;
    }

    /**
     * Returns early if the helper was disposed while the query was pending. The OR assignment can
     * only turn premium on, so a code activation made earlier is never cleared by the inventory.
     */
    IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (billingHelper == null) return;
            // is it failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                return;
            } Log.d(TAG, "Query inventory was successful.");

            // Do we have the premium upgrade?
            Purchase purchaseIEC = inventory.getPurchase("sku_premium_calidad");
            MainMenuFragment.premiumCalidad |= ( (purchaseIEC != null) && verifyDeveloperPayload(purchaseIEC) );

            showPurchaseOptions( getView() );
        }
    };

    /**
     * Sets premium only for the matching SKU. The flag is persisted later by onDestroyView or by a
     * code entry, not here.
     */
    IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            }

            if (purchase.getSku().equals("sku_premium_calidad")) {
                MainMenuFragment.premiumCalidad = true;
            }
            showPurchaseOptions( getView() );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /** Reads the developer payload of a purchase and accepts every purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return true;
    }

    /**
     * Logs at error level and also shows the message to the user in a dialog with a single OK
     * button.
     */
    void logError(String msg) {
        Log.e(TAG, "**** SmartMeter Historics Error: " + msg);
        showAlert("Error: " + msg);
    }

    void showAlert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getContext());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    // ACCOUNT ANDROID GOOGLE
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        Log.d( TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data );
        if (requestCode == 23 ) {
            if (resultCode == Activity.RESULT_OK) {
                accountEmail = data.getStringExtra( AccountManager.KEY_ACCOUNT_NAME );
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast toast = Toast.makeText(getContext(), "Seleccione una cuenta de correo", Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            // Pass on the activity result to the helper for handling
            if (billingHelper == null) return;
            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to in-app billing...
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.d(TAG, "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Takes the first three characters of ANDROID_ID, then opens the Google account picker for two
     * account types if GET_ACCOUNTS is granted. Otherwise it requests the permission, adding a
     * toast when Android advises showing a rationale. The picker is not launched in the same call
     * once the permission is granted.
     */
    public void requestAccount() {
        deviceId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID).substring(0,3);
        // Accounts Permissions
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
        {
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google", "com.google.android.legacyimap"},
                    false, null, null, null, null);
            // process accounts
            startActivityForResult(intent, 23);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                Toast toast = Toast.makeText(getContext(), R.string.pedir_permiso_usuarios, Toast.LENGTH_SHORT);
                toast.show();
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        permissionRequestCode);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        permissionRequestCode);
            }
        }
    }
}
