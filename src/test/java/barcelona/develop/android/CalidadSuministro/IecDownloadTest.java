/*
 * Runs the IEC download end to end under Robolectric. FtdiDriverManager.attach puts a fake probe
 * on USB, and the Meter class plays the meter behind it: it records every frame it receives and
 * replies the way a meter would. Each test opens the IEC screen through the main activity and
 * presses download. It then idles the main looper until the stop button and the notification show
 * the end, and checks the report file in FILE_FOLDER, the mail intent and the frames sent.
 * tearDown detaches the probe and joins every QualityReadThread so no download outlives its test.
 */
package barcelona.develop.android.CalidadSuministro;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import serial.ftdi.driver.FtdiDevice;
import serial.ftdi.driver.FtdiDriverManager;

/** IEC 870-5-102 download from the IEC button to the mailed report, against a meter played here. */
@RunWith(RobolectricTestRunner.class)
public class IecDownloadTest {
    /**
     * The device name the fake probe reports to the driver.
     */
    private static final String PROBE = "FT232R USB UART";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled from onFrame while the test thread reads it in waitFor, hence the synchronized list.
     */
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
    private ActivityController<ddccActivity> controller;
    private IecFragment screen;

    /**
     * The meter behind the probe: checks each frame's checksum, answers the link frames with a
     * short frame, acknowledges each request and answers the polls after it with its data.
     */
    private class Meter implements FtdiDevice.FarEnd {
        final int linkAnswer; // control byte of the reply to 0x49; -1 keeps the meter silent
        int asked;            // the request the next 0x5B/0x7B poll answers
        int object, polls;    // that request's byte 13, and the polls answered since

        Meter(int linkAnswer) { this.linkAnswer = linkAnswer; }

        /**
         * Every frame is recorded, even when the meter stays silent, so tests can count what the
         * download wrote.
         */
        @Override public void onFrame(byte[] f, FtdiDevice device) {
            frames.add(f);
            if (linkAnswer < 0) return;
            // A short frame is 0x10, control, two address bytes, checksum and 0x16; the checksum
            // is the byte sum of indices 1 to 3.
            if (f[0] == 0x10 && f[5] == 0x16 && f[4] == sum(f, 1, 3)) {
                int c = f[1] & 0xFF;
                // Control 0x49 gets the configured link reply, 0x40 gets an acknowledgement with
                // control 0, and any other valid short frame is taken as a poll.
                device.send(c == 0x49 ? shortFrame(linkAnswer) : c == 0x40 ? shortFrame(0) : poll());
            } else if (f[0] == 0x68 && f[4 + f[1]] == sum(f, 4, f[1]) && f[5 + f[1]] == 0x16) {
                // For type 0xA2 the request type is taken from byte 13 instead of byte 7, so the
                // polls that follow answer that object.
                asked = (f[7] == (byte) 0xA2 ? f[13] : f[7]) & 0xFF;
                object = f[13] & 0xFF;
                polls = 0;
                // Each long request is only acknowledged here; its data goes out on the following
                // polls.
                device.send(shortFrame(0));
            }
        }

        byte[] poll() {
            switch (asked) {
                // The serial number sits low byte first at indices 15 to 18: 0x075BCD15 is
                // 123456789.
                case 0x64: return longFrame(0x47, 5, 15, 15, 0x15, 16, 0xCD, 17, 0x5B, 18, 0x07); // 123456789
                // 0x05DC at indices 14 and 15 is 1500, and 0x03E8 at 20 and 21 is 1000, which the
                // report shows as 1.0. Indices 61 to 65 hold minute 30, hour 14, day 15, month 6
                // and year 24.
                case 0xC1: return longFrame(0xA3, 5, 62, 13, 0xC1, 14, 0xDC, 15, 0x05, 20, 0xE8, 21, 0x03,
                        61, 30, 62, 14, 63, 15, 64, 6, 65, 24);                 // 1500 kW, 1.0, 15/06/2024 14:30
                // 52 at index 14 appears as 5.2 in the report; indices 46 to 50 hold 45, 9, 14, 6
                // and 24 for 14/06/2024 09:45.
                case 0xC2: return longFrame(0xA3, 5, 47, 13, 0xC2, 14, 52,
                        46, 45, 47, 9, 48, 14, 49, 6, 50, 24);                   // 5.2 A, 14/06/2024 09:45
                case 0xA4: return longFrame(0xA5, 5, 15, 13, object, 14, 10);      // quality parameters
                case 0xA7: // closed incidents: the list opens, one frame of them, the list ends
                    // polls++ is 0 on the first poll and 2 or more after the second, so only the
                    // second poll after a request gets the incidents frame.
                    if (polls++ != 1) return longFrame(0xA7, 7, 9);
                    // The 0xA8 and 0xA9 records place their start and end times one byte apart: 18
                    // to 22 and 25 to 29 against 17 to 21 and 24 to 28.
                    return object == 0xA8                                    // 02/03/2025 10:15 - 10:45
                            ? longFrame(0xA8, 5, 26, 13, 0xC0, 14, 1, 15, 2, 18, 15, 19, 10, 20, 2, 21, 3, 22, 25,
                                    25, 45, 26, 10, 27, 2, 28, 3, 29, 25)
                            : longFrame(0xA8, 5, 25, 13, 0xC1, 14, 4, 17, 15, 18, 10, 19, 2, 20, 3, 21, 25,
                                    24, 45, 25, 10, 26, 2, 27, 3, 28, 25);
                // Any other request, such as 0xB7 or 0xBB, is echoed back with cause 7.
                default: return longFrame(asked, 7, 9);                        // 0xB7 and 0xBB: confirmed
            }
        }
    }

    /**
     * Byte sum modulo 256, as the IEC frames use: 0x49 + 0x01 + 0x00 gives 0x4A.
     */
    static byte sum(byte[] f, int from, int count) {
        int s = 0;
        for (int i = from; i < from + count; i++) s += f[i];
        return (byte) s;
    }

    static byte[] shortFrame(int control) {
        // With address bytes 1 and 0 the checksum is control + 1, so 0x0B gives 0x0C.
        return new byte[]{0x10, (byte) control, 1, 0, (byte) (control + 1), 0x16};
    }

    /** 68 L L 68 C A A type VSQ cause …, then the given index/value pairs, CS and 16. */
    static byte[] longFrame(int type, int cause, int length, int... at) {
        // length counts the bytes from index 4 up to the checksum; the four header bytes, the
        // checksum and 0x16 add 6. longFrame(0xA7, 7, 9) is 15 bytes.
        byte[] f = new byte[length + 6];
        f[0] = f[3] = 0x68;
        f[1] = f[2] = (byte) length;
        f[4] = 0x08; f[5] = 1; f[7] = (byte) type; f[8] = 1; f[9] = (byte) cause;
        for (int i = 0; i < at.length; i += 2) f[at[i]] = (byte) at[i + 1];
        // The checksum is computed after the index/value pairs are written, so it covers them.
        f[4 + length] = sum(f, 4, length);
        f[5 + length] = 0x16;
        return f;
    }

    private void openIecScreen(boolean premium) {
        // Main-thread work posted by the activity during its first 2500 ms runs before the menu is
        // used.
        controller = Robolectric.buildActivity(ddccActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The premium flag is set before the click, because the IEC screen reads it when it is
        // created.
        MainMenuFragment.premiumCalidad = premium;
        controller.get().findViewById(R.id.iec).performClick();
        shadowOf(getMainLooper()).idle();
        screen = (IecFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Polls every 20 ms for up to 40 s and idles the main looper on each pass, so results the
     * download posts to the UI get applied.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private String stopText() { return screen.stopButton.getText().toString(); }

    /**
     * The debug log is excluded, leaving the report as the only file expected in the folder.
     */
    private String report() throws Exception {
        File[] files = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.FILE_FOLDER))
                .listFiles(f -> !f.getName().endsWith("debug.csv"));
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(getMainLooper()).idle();
    }

    private static void joinDownloads() throws InterruptedException {
        // Any download thread still running is given up to 20 s to end.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof QualityReadThread) t.join(20000);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Detaching first lets a running download stop before the threads are joined and the
        // activity is destroyed.
        FtdiDriverManager.detach();
        joinDownloads();
        shadowOf(getMainLooper()).idle();
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void downloadEndsWithReportAndMailNotification() throws Exception {
        // Control 0x0B accepts the link, so the whole download runs.
        FtdiDriverManager.attach(PROBE, new Meter(0x0B));
        openIecScreen(true);
        assertEquals(app.getString(R.string.Download), screen.downloadButton.getText().toString());
        screen.downloadButton.performClick();
        waitFor(() -> stopText().equals(app.getString(R.string.hecho)) && !notifications().isEmpty());

        assertTrue(screen.progressText.getText().toString().contains("Final satisfactorio")); // message 30, not 31
        String report = report();
        for (String line : new String[]{"Indentificacion de equipo (No Serie) :;123456789",
                "FECHA;HORA;P.Activa total KW;", "\n15/06/2024;14:30;1500;0;1.0;",
                "FECHA;HORA;Intensidad fase 1;", "\n14/06/2024;09:45;5.2;0.0;", "Final del documento"})
            assertTrue(line + " in\n" + report, report.contains(line));
        // The notification opens a chooser whose wrapped mail intent attaches the single file in
        // the folder.
        Intent chooser = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.FILE_FOLDER));
        assertEquals(Uri.fromFile(folder.listFiles()[0]), mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eventsAndDebugReadTheClosedIncidentsAndArchiveTheLog() throws Exception {
        FtdiDriverManager.attach(PROBE, new Meter(0x0B));
        openIecScreen(true);
        // Enabling both the events and debug menu items adds the closed-incident requests and
        // keeps a debug log.
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_eventos);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_debug);
        screen.downloadButton.performClick();
        waitFor(() -> stopText().equals(app.getString(R.string.hecho)) && !notifications().isEmpty());

        assertTrue(screen.progressText.getText().toString().contains("Final satisfactorio"));
        String report = report();
        for (String line : new String[]{"Incidencias cerradas de tension fuera limites\nTipo de incidencia :;"
                + "Tension por encima del limite superior;Fase afectada :;Fase 2;02/03/2025;10:15:00;02/03/2025;10:45:00",
                "Incidencias cerradas de falta de tension\nFallan las 3 fases;02/03/2025;10:15:00;02/03/2025;10:45:00",
                "Final del documento"})
            assertTrue(line + " in\n" + report, report.contains(line));
        List<Integer> closures = new ArrayList<>();
        for (byte[] f : frames) if (f[0] == 0x68 && f[7] == (byte) 0xA7) closures.add(f[13] & 0xFF);
        // Closed incidents are asked for object 0xA8 first, then 0xA9.
        assertEquals(List.of(0xA8, 0xA9), closures);
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.FILE_FOLDER));
        assertEquals(1, folder.listFiles(f -> f.getName().endsWith("debug.csv")).length);
    }

    @Test
    public void eventsWithoutDebugReadTheClosedIncidentsToo() throws Exception {
        FtdiDriverManager.attach(PROBE, new Meter(0x0B));
        openIecScreen(true);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_eventos);
        screen.downloadButton.performClick();
        waitFor(() -> stopText().equals(app.getString(R.string.hecho)) && !notifications().isEmpty());

        String report = report();
        assertTrue(report, report.contains("Incidencias cerradas de tension fuera limites"));
        assertTrue(report, report.contains("Incidencias cerradas de falta de tension\nFallan las 3 fases"));
    }

    @Test
    public void aDebugLogThatCannotBeMadeStillEndsWithTheMail() throws Exception {
        FtdiDriverManager.attach(PROBE, new Meter(0x0B));
        openIecScreen(true);
        shadowOf(controller.get()).clickMenuItem(R.id.menu_item_debug);
        // a folder in the way of the temporary log, for this minute and the next
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.FILE_FOLDER));
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy_MM_dd@HH_mm");
        long now = System.currentTimeMillis();
        // Directories with the temporary log's name for this minute and the next block the log
        // even if the minute changes before the download starts.
        for (long t : new long[]{now, now + 60000}) assertTrue(new File(folder, stamp.format(new Date(t)) + "temp.csv").mkdirs());
        screen.downloadButton.performClick();
        waitFor(() -> !notifications().isEmpty());
        assertEquals(app.getString(R.string.hecho), stopText());
    }

    @Test
    public void meterRefusingTheLinkEndsAfterMessage20WithoutRows() throws Exception {
        // Control 0x09 refuses the link, so nothing else is sent and no data section reaches the
        // report.
        FtdiDriverManager.attach(PROBE, new Meter(0x09));
        openIecScreen(true);
        screen.downloadButton.performClick();
        waitFor(() -> !notifications().isEmpty());

        assertEquals(1, frames.size()); // nothing asked after the first 0x49
        assertEquals(app.getString(R.string.hecho), stopText());
        assertTrue(screen.progressText.getText().toString().contains(app.getString(R.string.error_de)));
        String report = report();
        assertFalse(report, report.contains("No Serie") || report.contains("FECHA"));
    }

    @Test
    public void downloadButtonFollowsLicenceAndProbe() {
        openIecScreen(false);
        Button download = screen.downloadButton;
        assertEquals(app.getString(R.string.Solo_Pro), download.getText().toString());
        assertFalse(download.isEnabled());

        MainMenuFragment.premiumCalidad = true;
        // The attach broadcast alone is not enough: with no FTDI probe attached the button shows
        // NoSonda.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED); // some USB device, but no FTDI probe
        assertEquals(app.getString(R.string.NoSonda), download.getText().toString());
        assertFalse(download.isEnabled());

        // A probe with no meter behind it still counts as attached, which enables the button.
        FtdiDriverManager.attach(PROBE, null);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertEquals(app.getString(R.string.Download), download.getText().toString());
        assertTrue(download.isEnabled());
    }

    @Test
    public void daysThatAreNoWholeNumberAskTwoDaysUpToTheCurrentHour() throws Exception {
        FtdiDriverManager.attach(PROBE, new Meter(0x09));
        openIecScreen(true);
        screen.endDate.set(Calendar.HOUR_OF_DAY, 0); // the screen was opened at midnight
        // 99999999999 is beyond int range, so like empty input it falls back to two days.
        screen.daysInput.setText("99999999999");
        screen.downloadButton.performClick();
        // The end time is moved to the current hour even though endDate was set to hour 0.
        assertEquals(LocalTime.now().getHour(), screen.settings.endTime.getHourOfDay());
        assertEquals(LocalDate.now().minusDays(2) + "T00:00:00.000", screen.settings.startTime.toString());
    }

    @Test
    public void emptyDaysAskTwoDaysAndUsbDetachStopsTheDownload() throws Exception {
        // A meter answering -1 stays silent, so the download keeps waiting until the probe is
        // detached.
        FtdiDevice device = FtdiDriverManager.attach(PROBE, new Meter(-1));
        openIecScreen(true);
        screen.daysInput.setText("");
        screen.downloadButton.performClick();
        assertEquals(LocalDate.now().minusDays(2) + "T00:00:00.000", screen.settings.startTime.toString());
        waitFor(() -> !frames.isEmpty());
        assertTrue(MeterFrameCodec.running);

        // The detach broadcast stops the download, closes the device and clears usbLink.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        int written = frames.size();
        assertEquals(app.getString(R.string.hecho), stopText());
        assertFalse(MeterFrameCodec.running);
        assertFalse(device.isOpen());
        assertNull(screen.usbLink);
        joinDownloads();
        // No frame is written after the detach, even once the download thread has ended.
        assertEquals(written, frames.size());
    }
}
