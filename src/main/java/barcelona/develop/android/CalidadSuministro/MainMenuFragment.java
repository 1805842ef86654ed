/*
 * Hosts the app's main menu: it loads three on/off flags from the default shared preferences into
 * static fields, styles the buttons from the premium flag, and moves to other screens by replacing
 * the fragment in R.id.fragment_container and adding the step to the back stack. Flags changed in
 * memory, such as the Bluetooth search toggle in the options menu, are written back in
 * onDestroyView(). On the first view creation after start or after a view destroy, a wait screen
 * shows for 2500 ms and the Bluetooth adapter state is recorded. onDestroy() later sets the
 * adapter back to that recorded state. A USB attach/detach receiver is registered with each view
 * creation and unregistered when that view is destroyed.
 */
package barcelona.develop.android.CalidadSuministro;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.Objects;

public class MainMenuFragment extends Fragment {







    Button iecButton;
    Button primeButton;

    Button othersButton;

    Button browseButton;
    Button testButton;
    Intent csvPickIntent;


    /**
     * Static, so every instance shares it; loadPremiumFlags() sets it, savePreferences() stores
     * it, and updateButtonLabels() uses it to choose pro or basic text and background.
     */
    public static boolean premiumCalidad=false;
    public static boolean demo2Days=false;

    /**
     * While true, the next view creation shows the wait screen for 2500 ms and records the
     * Bluetooth state once. It is cleared there and set back to true in onDestroyView().
     */
    public static boolean firstLaunch=true;

    /**
     * Each flag is stored as a string, and only the exact value "true" sets it; a missing key
     * (null default) or any other text such as "TRUE" or "1" gives false.
     */
    static public void loadPremiumFlags(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (Objects.equals(preferences.getString("sku_premium_calidad", null), "true")) {
            premiumCalidad=true;
        } else {
            premiumCalidad=false;
        }


        if (Objects.equals(preferences.getString("2_dias_demo_ON", null), "true")) {
            demo2Days=true;
        } else {
            demo2Days=false;
        }

        if (Objects.equals(preferences.getString("habilitar_busqueda_sonda_BT", null), "true")) {
            bluetoothSearchEnabled=true;
        } else {
            bluetoothSearchEnabled=false;
        }
    }

    /**
     * Writes each flag as the string "true" or "false" so that loadPremiumFlags() reads it back
     * the same way; each of the three keys is committed by its own apply(), which does not wait
     * for the disk write.
     */
    static public void savePreferences(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        if (premiumCalidad)
            preferences.edit().putString("sku_premium_calidad","true").apply();
        else
            preferences.edit().putString("sku_premium_calidad","false").apply();

        if (bluetoothSearchEnabled)
            preferences.edit().putString("habilitar_busqueda_sonda_BT","true").apply();
        else
            preferences.edit().putString("habilitar_busqueda_sonda_BT","false").apply();
        if (demo2Days)
            preferences.edit().putString("2_dias_demo_ON","true").apply();
        else
            preferences.edit().putString("2_dias_demo_ON","false").apply();
     }


    /**
     * Flipped by the Bluetooth options menu item; while false, neither readBluetoothState() nor
     * restoreBluetoothState() touches the adapter.
     */
    public static boolean bluetoothSearchEnabled=false;
    /**
     * Adapter state recorded by readBluetoothState() on first view creation, and the target state
     * for restoreBluetoothState().
     */
    public static boolean bluetoothOn=false;
    /**
     * With search disabled or no adapter present, bluetoothOn keeps its previous value, starting
     * at false.
     */
    private void readBluetoothState()
    {
        if (bluetoothSearchEnabled==false) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
        {
            Toast.makeText(getContext(), "", Toast.LENGTH_SHORT).show();
        }
        else
        {
            if (adapter.isEnabled() == true)
            {
                bluetoothOn=true;
            }
            else
            {
                bluetoothOn=false;
            }
        }
    }

    /**
     * Runs from onDestroy() and enables or disables the adapter to match bluetoothOn; if search is
     * switched on only after the first view creation, bluetoothOn still holds its default false
     * and this call disables the adapter.
     */
    private void restoreBluetoothState()
    {
        if (bluetoothSearchEnabled==false) return;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // device without Bluetooth
        if (adapter == null) return;
        if (bluetoothOn == true)
        {
            adapter.enable();
        }
        else
        {
            adapter.disable();
        }
    }


    /**
     * Registered in onCreateView() and unregistered in onDestroyView(); it only writes log lines.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.i("FragL", "DETACHED...");
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.i("FragL", "DETACHED...");
            }


        }
    };

    public static MainMenuFragment newInstance() { return new MainMenuFragment(); }

    /**
     * Returns true only when write access is already granted; otherwise it starts the system
     * request, showing a toast first when a rationale is due, and returns false, so the user must
     * press the button again after granting. The result goes to the host activity under
     * storageRequestCode.
     */
    private boolean checkStoragePermission()
    {

        int permissionStorage = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(getContext(), R.string.pedir_permiso_escritura, Toast.LENGTH_SHORT).show();
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
            }
            else  {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
            }
            return false;
        }
        return true;

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu() and onOptionsItemSelected() to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }


    @Override
    public void onDestroy() {

        super.onDestroy();

        // Runs when the fragment itself is destroyed, not on each view teardown, so the adapter is
        // reset once per fragment lifetime.
        restoreBluetoothState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView(); each view creation registers once, so
        // each view destroy must unregister once.
        if ( usbReceiver != null ) getContext().unregisterReceiver(usbReceiver);

        // Persists the flags here so that a Bluetooth search toggle from the menu survives the
        // next loadPremiumFlags().
        savePreferences(getContext());

        // Makes the next view creation show the wait screen again and record the Bluetooth state
        // again.
        firstLaunch=true;
    }


    /**
     * Request code sent with the storage permission request; as a static int it starts at 0.
     */
    static public int storageRequestCode;

    /**
     * Premium shows the PRO text and premium background on the IEC and PRIME buttons, while the
     * others button stays basic in both cases; the options menu is then rebuilt so its items match
     * the current flags.
     */
    private void updateButtonLabels() {

         if (premiumCalidad == true) {
            iecButton.setText(getString(R.string.IEC_PRO));
            iecButton.setBackgroundResource(R.drawable.button_premium);
        } else {
            iecButton.setText(getString(R.string.IEC));
            iecButton.setBackgroundResource(R.drawable.button_basic);

        }

        if (premiumCalidad == true) {
            primeButton.setText(getString(R.string.PRIME_PRO));
            primeButton.setBackgroundResource(R.drawable.button_premium);
        } else {
            primeButton.setText(getString(R.string.PRIME));
            primeButton.setBackgroundResource(R.drawable.button_basic);


        }
        othersButton.setText(getString(R.string.OTROS));
        othersButton.setBackgroundResource(R.drawable.button_basic);

        getActivity().invalidateOptionsMenu();   //update action bar options
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Loaded before the buttons are styled, because updateButtonLabels() reads premiumCalidad.
        loadPremiumFlags(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        getContext().registerReceiver(usbReceiver, filter);


        View mainView = inflater.inflate(R.layout.fragment_ddcc, container, false);

        // Because firstLaunch is static and reset in onDestroyView(), the wait branch runs for
        // each new view after a destroy; the else branch runs only while another view has already
        // cleared it and has not yet been destroyed.
        if (firstLaunch == true) {
            mainView.findViewById(R.id.screen_main).setVisibility(View.GONE);
            mainView.findViewById(R.id.screen_wait).setVisibility(View.VISIBLE);

            int extraTime = 2500;
            // After 2500 ms the wait screen is hidden and the menu is shown again; the runnable
            // holds mainView, so it updates that view even if it is no longer attached.
            mainView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mainView.findViewById(R.id.screen_main).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.screen_wait).setVisibility(View.GONE);
                }
            }, extraTime);

            firstLaunch=false;

            // Recorded here, once per wait-screen pass, so that onDestroy() can restore it.
            readBluetoothState();

        }
        else {
            mainView.findViewById(R.id.screen_main).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.screen_wait).setVisibility(View.GONE);
        }

        iecButton = (Button)mainView.findViewById(R.id.iec);
        primeButton = (Button)mainView.findViewById(R.id.instant_iec);
        othersButton = (Button)mainView.findViewById(R.id.otros);
        testButton =  (Button)mainView.findViewById(R.id.test);


        // Must follow the findViewById() calls above, since it dereferences the button fields.
        updateButtonLabels();

        iecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the IEC screen is gated on storage permission; the PRIME and test screens
                // open without it.
                if (checkStoragePermission()) {
                    Fragment newFragment = new IecFragment();

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, newFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            }
        });

        primeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment newFragment = new DlmsFragment();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        othersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The market: scheme opens an installed store app; when no activity handles
                    // it, ActivityNotFoundException is caught and the same search opens as a web
                    // URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=examplesoft&c=apps")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=examplesoft&c=apps")));
                }
            }
        });



        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Fragment newFragment = new TestFragment();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        });


        browseButton = (Button)mainView.findViewById(R.id.browse);
        String folderName = getContext().getResources().getString(R.string.FILE_FOLDER);

        // The path is the external storage root, a separator and the folder name, e.g.
        // "/storage/emulated/0/" + folder.
        String hostPathPrefix = android.os.Environment.getExternalStorageDirectory().getPath() + File.separator;
        Uri location = Uri.parse(hostPathPrefix+folderName); // a directory

        csvPickIntent = new Intent(Intent.ACTION_GET_CONTENT);

        csvPickIntent.setDataAndType(location, "text/csv");
        // The button is enabled only when some installed activity can take a CSV content request;
        // a click starts the same intent built here.
        if (csvPickIntent.resolveActivityInfo(getActivity().getPackageManager(), 0) != null) {
            browseButton.setEnabled(true);
        }
        else {
            browseButton.setEnabled(false);
        }
        browseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(csvPickIntent);
            }
        });


        return mainView;
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_menu_ddcc, menu);

        // The title follows the current flag; the toggle below calls invalidateOptionsMenu(),
        // which runs this method again so the title changes.
        MenuItem option = menu.findItem(R.id.menu_item_bluetooth);
        if (bluetoothSearchEnabled == true)
            option.setTitle(R.string.show_habilitar_bluetooth);
        else
            option.setTitle(R.string.hide_habilitar_bluetooth);

        option = menu.findItem(R.id.menu_item_puchace);
        option.setEnabled(true);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_about_page: {
                Fragment newFragment = new AboutFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            }
            case R.id.menu_item_faq_page: {
                String url = getString(R.string.url_manual);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                return true;
            }
            case R.id.menu_item_bluetooth: {
                // The change stays in memory until onDestroyView() saves it, and it decides
                // whether onDestroy() touches the adapter.
                bluetoothSearchEnabled = !bluetoothSearchEnabled;
                getActivity().invalidateOptionsMenu();
                return true;
            }
            case R.id.menu_item_puchace:
            {
                Fragment newFragment = new PurchaseFragment();

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            }

            default:
                // Unhandled items are passed to the base class.
                return super.onOptionsItemSelected(item);
        }
    }




}
