package barcelona.develop.android.CalidadSuministro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The PRIME job from the menu button to the mailed report: DlmsFragment, BluetoothProbe on
 * Robolectric's Bluetooth shadows, DlmsDownloadThread and MeterProtocol, with the meter played
 * here at the far end of the probe's RFCOMM socket.
 */
@RunWith(RobolectricTestRunner.class)
public class PrimeDownloadTest {

    // reply addresses: client 0x05 to 1 byte, server (upper 1, lower 16) on 2 bytes, or on 4 bytes
    private static final byte[] SERVER2 = {0x05, 0x02, 0x21};
    private static final byte[] SERVER4 = {0x05, 0x00, 0x02, 0x00, 0x21};

    /**
     * The meter: keeps every write on the socket and answers each 7E frame with its next reply.
     * The app reads each reply on a new BluetoothReadThread that ends after the request, and a
     * java.io pipe refuses writes once its last reader thread is dead ("Read end dead"), so the
     * shadow's own piped input stream (getInputStreamFeeder) only carries the first reply; the
     * replies go through this stream in its place instead. A reader thread that has taken a
     * reply is offered no other: the app ends it with 50 ms SystemClock waits, which take no real
     * time under Robolectric, and a late one would take the next reply that the next request's
     * reader then clears on its start.
     */
    static class Meter extends PipedOutputStream {
        final List<byte[]> written = new CopyOnWriteArrayList<>();
        final Deque<byte[]> replies;
        final Set<Thread> readers = ConcurrentHashMap.newKeySet();
        volatile ByteArrayInputStream reply = new ByteArrayInputStream(new byte[0]);
        final InputStream input = new InputStream() {
            @Override public int available() {
                return readers.contains(Thread.currentThread()) ? 0 : reply.available();
            }
            @Override public int read() { readers.add(Thread.currentThread()); return reply.read(); }
            @Override public int read(byte[] b, int off, int len) {
                readers.add(Thread.currentThread());
                return reply.read(b, off, len);
            }
        };

        Meter(byte[]... replies) { this.replies = new ArrayDeque<>(Arrays.asList(replies)); }

        @Override public void write(int b) { write(new byte[]{(byte) b}, 0, 1); }

        @Override public void write(byte[] b, int off, int len) {
            byte[] frame = Arrays.copyOfRange(b, off, off + len);
            written.add(frame);
            if (frame[0] == 0x7E && !replies.isEmpty()) reply = new ByteArrayInputStream(replies.poll());
        }

        @Override public void flush() { }

        long frames() { return written.stream().filter(w -> w[0] == 0x7E).count(); }
    }

    /** An HDLC frame 7E A0 len address control [HCS E6 E7 00 apdu] FCS 7E. */
    static byte[] frame(byte[] address, int control, int... apdu) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        int length = 2 + address.length + 1 + (apdu.length > 0 ? 5 + apdu.length : 0) + 2;
        f.write(0xA0 | length >> 8);
        f.write(length);
        f.writeBytes(address);
        f.write(control);
        if (apdu.length > 0) {
            f.writeBytes(MeterProtocol.computeChecksum(f.toByteArray()));
            f.writeBytes(new byte[]{(byte) 0xE6, (byte) 0xE7, 0x00});
            for (int b : apdu) f.write(b);
        }
        f.writeBytes(MeterProtocol.computeChecksum(f.toByteArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        out.writeBytes(f.toByteArray());
        out.write(0x7E);
        return out.toByteArray();
    }

    /** AARE with the association result (A2) and the diagnostic (A3). */
    static int[] aare(int result, int diagnostic) {
        return new int[]{0x61, 0x29, 0xA1, 9, 6, 7, 0x60, 0x85, 0x74, 5, 8, 1, 1, 0xA2, 3, 2, 1, result,
                0xA3, 5, 0xA1, 3, 2, 1, diagnostic, 0xBE, 0x10, 4, 0x0E, 8, 0, 6, 0x5F, 0x1F, 4, 0, 0,
                0x10, 0x1D, 1, 0xF4, 0, 7};
    }

    /** Get-response carrying an octet string. */
    static int[] text(String s) {
        int[] apdu = {0xC4, 1, 0xC1, 0, 9, s.length()};
        apdu = Arrays.copyOf(apdu, 6 + s.length());
        for (int i = 0; i < s.length(); i++) apdu[6 + i] = s.charAt(i);
        return apdu;
    }

    private DlmsFragment openPrime(boolean premium, String probeName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (probeName != null) {
            BluetoothDevice probe = ShadowBluetoothDevice.newInstance("00:12:6F:00:00:01");
            shadowOf(probe).setName(probeName);
            shadowOf(probe).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
            bonded.add(probe);
        }
        shadowOf(adapter).setBondedDevices(bonded);
        MainMenuFragment.premiumCalidad = premium;
        MainMenuFragment.demo2Days = false;
        MainMenuFragment.bluetoothSearchEnabled = true;
        MainMenuFragment.savePreferences(RuntimeEnvironment.getApplication());
        ddccActivity activity = Robolectric.buildActivity(ddccActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        activity.findViewById(R.id.instant_iec).performClick();
        shadowOf(getMainLooper()).idle();
        return (DlmsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Presses Download with the meter on the probe's socket; returns the file the mail carries. */
    private File download(DlmsFragment screen, Meter meter) throws Exception {
        ShadowBluetoothSocket socket = shadowOf(screen.bluetoothLink.socket);
        socket.setOutputStream(meter);
        ReflectionHelpers.setField(socket, "inputStream", meter.input);
        screen.downloadButton.performClick();
        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (long end = System.currentTimeMillis() + 20000;
             shadowOf(notifications).size() == 0 && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
        Intent chooser = shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        return new File(file.getPath());
    }

    private static String log(DlmsFragment screen) { return screen.progressText.getText().toString(); }

    @Test
    public void downloadsTheMeterIntoTheMailedReport() throws Exception {
        DlmsFragment screen = openPrime(true, "TesPro-0001");
        assertEquals("Descargar", screen.downloadButton.getText().toString());
        assertTrue(screen.downloadButton.isEnabled());
        Meter meter = new Meter(
                frame(SERVER2, 0x73),
                frame(SERVER2, 0x30, aare(0, 0)),
                frame(SERVER2, 0x52, text("0123456789")),
                frame(SERVER2, 0x74, text("SAG2015")),
                frame(SERVER2, 0x96, 0xC4, 1, 0xC1, 0, 9, 12, 0x07, 0xE9, 5, 20, 2, 10, 29, 0, 0, 0x80, 0, 0),
                frame(SERVER2, 0xB8, 0xC4, 1, 0xC1, 0, 1, 1, 2, 13, 9, 12, 0x07, 0xE9, 5, 20, 2, 10, 30, 0, 0, 0x80, 0, 0,
                        0x12, 0x08, 0xFD, 0x12, 0, 52, 0x12, 0x08, 0xF2, 0x12, 0, 48, 0x12, 0x09, 0x04, 0x12, 0, 61,
                        0x12, 0, 161, 6, 0, 0, 0x2E, 0xE0, 6, 0, 0, 0, 0, 6, 0, 0, 0x03, 0xE8, 6, 0, 0, 0, 0, 0x12, 0x03, 0xDE),
                frame(SERVER2, 0xDA, 0x63, 3, 0x80, 1, 0),
                frame(SERVER2, 0x73));
        File report = download(screen, meter);

        assertEquals("BaudTran,9600,N,8,0\r\n\0", new String(meter.written.get(0), StandardCharsets.US_ASCII));
        assertEquals(8, meter.frames());
        // each request carries its frame format and the addresses: server 1/16, client 2
        for (byte[] request : meter.written.subList(1, meter.written.size())) {
            assertArrayEquals(new byte[]{0x7E, (byte) 0xA0}, Arrays.copyOf(request, 2));
            assertArrayEquals(new byte[]{0x02, 0x21, 0x05}, Arrays.copyOfRange(request, 3, 6));
        }
        // message 30: the thread posts it right after this line, and it resets the screen (Hecho)
        assertTrue(log(screen), log(screen).endsWith("✓ Final satisfactorio"));
        assertEquals("Hecho", screen.stopButton.getText().toString());
        assertNull(ShadowToast.getLatestToast());
        assertEquals("CalidadSuministro", report.getParentFile().getName());
        assertTrue(report.getName().endsWith(".csv"));
        String csv = Files.readString(report.toPath());
        for (String line : new String[]{
                "Indentificacion de equipo (No Serie) :;0123456789",
                "Identificador de equipo E-Meter (fabricante, mod, año fabricación) :;SAG2015",
                "Hora del equipo :;20/05/2025;10:29",
                "20/05/2025;10:30;12000;0;1000;0;990",
                "20/05/2025;10:30;2301;52;2290;48;2308;61;161"}) {
            assertTrue(line + " in\n" + csv, csv.lines().collect(Collectors.toList()).contains(line));
        }
    }

    @Test
    public void aSilentMeterEndsAfterTheRetriesWithMessage20() throws Exception {
        DlmsFragment screen = openPrime(true, "TesPro-0001");
        Meter meter = new Meter();
        File report = download(screen, meter);

        assertEquals(5, meter.frames());  // the SNRM and four retransmission requests
        assertArrayEquals(frame(new byte[]{0x02, 0x21, 0x05}, 0x11), meter.written.get(4));
        assertEquals("Error en la contraseña", ShadowToast.getTextOfLatestToast());
        assertTrue(log(screen), log(screen).contains("X Dirección de enlace"));
        assertFalse(log(screen).contains("Final satisfactorio"));
        assertFalse(Files.readString(report.toPath()).contains("No Serie"));
    }

    @Test
    public void aDebugLogThatCannotBeMadeStillEndsWithTheMail() throws Exception {
        DlmsFragment screen = openPrime(true, "TesPro-0001");
        shadowOf(screen.getActivity()).clickMenuItem(R.id.menu_item_debug);
        // a folder in the way of the temporary log, for this minute and the next
        File folder = new File(Environment.getExternalStorageDirectory(), "CalidadSuministro");
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy_MM_dd@HH_mm");
        long now = System.currentTimeMillis();
        for (long t : new long[]{now, now + 60000}) assertTrue(new File(folder, stamp.format(new Date(t)) + "temp.csv").mkdirs());
        assertTrue(download(screen, new Meter()).isFile());
        assertEquals("Hecho", screen.stopButton.getText().toString());
    }

    @Test
    public void streamsThatDoNotOpenEndTheDownloadAtOnce() {
        DlmsFragment screen = openPrime(true, "TesPro-0001");
        shadowOf(screen.bluetoothLink.socket).setOutputStream(null);
        screen.downloadButton.performClick();
        assertFalse(MeterProtocol.running);
        assertEquals("Hecho", screen.stopButton.getText().toString());
        assertEquals("Probe not configured yet...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRejectedAssociationStopsBeforeTheReads() throws Exception {
        DlmsFragment screen = openPrime(true, "TesPro-0001");
        // 4-byte server address: byte 4 is 0, so every reply is read 2 bytes further on
        Meter meter = new Meter(frame(SERVER4, 0x73), frame(SERVER4, 0x30, aare(1, 13)));
        File report = download(screen, meter);

        assertEquals(2, meter.frames());
        assertEquals("Formato de respuestas erroneas", ShadowToast.getTextOfLatestToast());
        assertTrue(log(screen), log(screen).contains("✓ Cliente"));
        assertTrue(log(screen), log(screen).contains("X Contraseña incorrecta"));
        assertFalse(log(screen), log(screen).contains("✓ Contraseña"));
        assertFalse(Files.readString(report.toPath()).contains("No Serie"));
    }

    @Test
    public void withoutTheLicenceTheScreenIsLocked() {
        DlmsFragment screen = openPrime(false, "TesPro-0001");
        assertEquals("Solo Pro", screen.downloadButton.getText().toString());
        assertFalse(screen.downloadButton.isEnabled());
    }

    @Test
    public void withTheLicenceButNoPairedProbeThereIsNoProbe() {
        DlmsFragment screen = openPrime(true, null);
        assertEquals("Sin sonda", screen.downloadButton.getText().toString());
        assertFalse(screen.downloadButton.isEnabled());
        assertEquals("Sonda Bluetooth no enlazada", ShadowToast.getTextOfLatestToast());
    }
}
