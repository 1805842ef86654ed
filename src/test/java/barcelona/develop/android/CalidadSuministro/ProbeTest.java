/*
 * Checks the USB probe over the FTDI driver manager, and the Test screen's report for no probe, a
 * USB probe and a Bluetooth probe. ProbeSocket shadows BluetoothSocket: it records every socket on
 * connect in a static list and serves the app's reads from a queue the test fills. What the app
 * writes goes to the base shadow's output stream, which the test reads through
 * getOutputStreamSink. setUp clears the list and the static flags, and tearDown detaches the FTDI
 * device so later tests find no USB probe.
 */
package barcelona.develop.android.CalidadSuministro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import barcelona.develop.android.CalidadSuministro.device.BluetoothProbe;
import barcelona.develop.android.CalidadSuministro.device.FtdiProbe;
import serial.ftdi.driver.FtdiDriverManager;

/** The USB probe over the FTDI driver, and the probe test screen over USB and Bluetooth. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProbeTest.ProbeSocket.class)
public class ProbeTest {

    /**
     * The probe's end of the sockets the app connects: the test reads what the app writes and
     * queues what the probe answers.
     */
    @Implements(BluetoothSocket.class)
    public static class ProbeSocket extends ShadowBluetoothSocket {
        /**
         * Static and synchronized because connect runs on app threads while the test and its meter
         * thread read the list; setUp clears it for each test.
         */
        static final List<ProbeSocket> connected = Collections.synchronizedList(new ArrayList<>());
        final ArrayDeque<Byte> answers = new ArrayDeque<>();

        final InputStream input = new InputStream() {
            @Override
            public int available() {
                // Every access to the queue locks on answers, because answer() fills it from the
                // meter thread while the app reads it on another.
                synchronized (answers) {
                    return answers.size();
                }
            }

            @Override
            public int read() {
                synchronized (answers) {
                    // An empty queue returns -1 at once instead of blocking; the & 0xFF maps a
                    // byte to 0..255 so a 0xFF byte is not mistaken for end of stream.
                    return answers.isEmpty() ? -1 : answers.poll() & 0xFF;
                }
            }
        };

        void answer(byte[] bytes) {
            synchronized (answers) {
                for (byte b : bytes) answers.add(b);
            }
        }

        @Implementation
        protected void connect() throws IOException {
            // The base connect runs first so the shadow keeps its own state, then the socket is
            // listed for the test to find.
            super.connect();
            connected.add(this);
        }

        @Implementation
        protected InputStream getInputStream() {
            return input;
        }
    }

    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainMenuFragment.bluetoothSearchEnabled = false;
        MainMenuFragment.firstLaunch = false;
        ProbeSocket.connected.clear();
    }

    @After
    public void tearDown() {
        // Without this, the device attached in one test would still be found by the next one's
        // Test screen.
        FtdiDriverManager.detach();
    }

    @Test
    public void usbProbeCarriesTheFarEndsAnswer() throws Exception {
        // The callback answers each frame with every byte plus one, for example 10 49 01 comes
        // back as 11 4A 02.
        FtdiDriverManager.attach("FT232R USB UART", (frame, device) -> {
            byte[] answer = Arrays.copyOf(frame, frame.length);
            for (int i = 0; i < answer.length; i++) answer[i]++;
            device.send(answer);
        });
        FtdiProbe probe = new FtdiProbe(context, FtdiDriverManager.getInstance(context));
        assertEquals(1, probe.openStreams());
        assertEquals("FT232R USB UART", probe.getDeviceName());
        probe.configure(9600, (byte) 8, (byte) 1, (byte) 0, (byte) 0);

        probe.setListening(true);
        assertTrue(probe.send(new byte[]{0x10, 0x49, 0x01}) > 0);
        // The answer arrives on another thread, so this polls up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !probe.isDataReady(); i++) Thread.sleep(20);
        assertTrue(probe.isDataReady());
        // Only four bytes are compared: the three answered bytes and a 0 after them in the buffer
        // readData returns.
        assertArrayEquals(new byte[]{0x11, 0x4A, 0x02, 0}, Arrays.copyOf(probe.readData(), 4));
        probe.close();
    }

    @Test
    public void aTesProProbeIsChosenAndSetToTheBaudRateAskedFor() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CD");
        shadowOf(device).setName("TesPro");
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        BluetoothProbe probe = new BluetoothProbe();
        assertEquals("TesPro", probe.getDeviceName());
        assertEquals(1, probe.openStreams());
        // Parity 2 is written as E in the command, as the expected "BaudTran,19200,E,8,0" shows.
        probe.configure(19200, (byte) 8, (byte) 1, (byte) 2, (byte) 0);
        InputStream fromApp = ProbeSocket.connected.get(0).getOutputStreamSink();
        // Reads all that is available at once, so it relies on configure having written the whole
        // command before returning.
        byte[] command = new byte[fromApp.available()];
        fromApp.read(command);
        assertEquals("BaudTran,19200,E,8,0\r\n\0", new String(command, "US-ASCII"));
        probe.close();
    }

    String testScreenResult() throws InterruptedException {
        ddccActivity activity = Robolectric.buildActivity(ddccActivity.class).setup().get();
        activity.findViewById(R.id.test).performClick();
        shadowOf(getMainLooper()).idle();
        TextView result = (TextView) activity.findViewById(R.id.test_result);
        // Polls up to 200 × 25 ms = 5 s, idling the looper each round so results posted from the
        // probe's thread reach the TextView.
        for (int i = 0; i < 200 && result.getText().length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        return result.getText().toString();
    }

    @Test
    public void testScreenShowsNoProbeOrTheUsbProbe() throws Exception {
        assertEquals(context.getString(R.string.NoSonda), testScreenResult());
        // A null callback suffices because the screen only shows the device's name.
        FtdiDriverManager.attach("KMK1X6 - Optical  Probe", null);
        assertEquals("KMK1X6 - Optical  Probe", testScreenResult());
    }

    @Test
    public void testScreenShowsWhatTheBluetoothProbeSays() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString("habilitar_busqueda_sonda_BT", "true").apply();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice probe = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        ShadowBluetoothDevice shadowProbe = shadowOf(probe);
        shadowProbe.setName("REDZ KMK119 optical");
        shadowProbe.setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805f9b34fb")});
        shadowOf(adapter).setBondedDevices(Collections.singleton(probe));

        // The meter thread waits until the app connects, then reads two 12-byte commands and
        // answers each one.
        Thread meter = new Thread(() -> {
            try {
                while (ProbeSocket.connected.isEmpty()) Thread.sleep(10);
                ProbeSocket socket = ProbeSocket.connected.get(0);
                InputStream fromApp = socket.getOutputStreamSink();
                byte[] command = new byte[12];
                for (int answered = 0; answered < 2; answered++) {
                    for (int n = 0; n < 12; ) n += fromApp.read(command, n, 12 - n);
                    // byte 10 selects what the probe reports: A0 its settings, A1 its battery
                    socket.answer((command[10] == (byte) 0xA0 ? "9600,E,8,1" : "3.71 V").getBytes("US-ASCII"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        meter.start();
        String[] lines = testScreenResult().split("\n");
        // The timeout keeps a meter thread that never got its two commands from hanging the test.
        meter.join(5000);
        assertEquals("REDZ KMK119 optical", lines[0]);
        assertEquals("00:11:22:AA:BB:CC", lines[1]);
        assertEquals("00001101-0000-1000-8000-00805f9b34fb", lines[3]);
        assertEquals("9600,E,8,1", lines[4].trim());
        assertEquals("3.71 V", lines[5].trim());
    }
}
