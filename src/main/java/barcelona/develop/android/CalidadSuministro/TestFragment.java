package barcelona.develop.android.CalidadSuministro;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import barcelona.develop.android.CalidadSuministro.device.BluetoothProbe;
import barcelona.develop.android.CalidadSuministro.device.FtdiProbe;
import serial.ftdi.driver.FtdiDriverManager;

/**
 * Probe test screen: shows what the attached probe says of itself. The probes block while they
 * poll, so the test runs on its own thread and the result is shown on the main thread.
 */
public class TestFragment extends Fragment {

    TextView resultText;

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainMenuFragment.firstLaunch = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View myFragmentView = inflater.inflate(R.layout.fragment_test, container, false);
        resultText = (TextView) myFragmentView.findViewById(R.id.test_result);

        final Context appContext = getContext().getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final String result = testProbe(appContext);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        resultText.setText(result);
                    }
                });
            }
        }.start();
        return myFragmentView;
    }

    /**
     * A USB probe comes first; a Bluetooth probe is looked for only when probe search is on and
     * the adapter is on. The link opened here is closed before returning.
     */
    private String testProbe(Context context) {
        FtdiDriverManager driver = null;
        try {
            driver = FtdiDriverManager.getInstance(context);
        } catch (FtdiDriverManager.DriverException e) {
            e.printStackTrace();
        }
        if (driver != null && driver.countDevices(context) > 0) {
            FtdiProbe usbLink = new FtdiProbe(context, driver);
            String result = usbLink.getDeviceName();
            usbLink.close();
            return result;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (MainMenuFragment.bluetoothSearchEnabled && adapter != null && adapter.isEnabled()) {
            BluetoothProbe bluetoothLink = new BluetoothProbe();
            String result;
            if (!bluetoothLink.connected) {
                result = context.getString(R.string.No_Enlazada);
            } else if (!bluetoothLink.streamsReady) {
                result = context.getString(R.string.No_Conectada);
            } else {
                bluetoothLink.openStreams();
                result = bluetoothLink.getBluetoothName() + "\n" + bluetoothLink.getAddress() + "\n"
                        + bluetoothLink.getDeviceType() + "\n" + bluetoothLink.getServiceUuid() + "\n"
                        + bluetoothLink.getSettings() + "\n" + bluetoothLink.getBatteryVoltage();
            }
            bluetoothLink.close();
            return result;
        }
        return context.getString(R.string.NoSonda);
    }
}
