/*
 * Tests the byte-level pieces that both downloads use: reading and encoding dates, the DLMS and
 * IEC frame checksums, closure record offsets, section headers in the report and log, report file
 * creation and encryption of the debug log. Robolectric supplies the Context and the external
 * storage that ReportWriter needs.
 */
package barcelona.develop.android.CalidadSuministro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import barcelona.develop.android.CalidadSuministro.util.ByteNibbles;
import barcelona.develop.android.CalidadSuministro.util.ReportWriter;
import org.joda.time.LocalDateTime;

/** Dates, frames, checksums and the report files that both downloads rest on. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    /**
     * Each int is cast to byte, so values above 0x7F, such as 0x85, become negative. This lets the
     * tests write bytes as unsigned hex.
     */
    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void datesReadAsDayMonthYearHourMinute() {
        // A five-byte and a seven-byte encoding of the same moment must give the same day;hour
        // text.
        assertEquals("05/03/2026;14:07", MeterFrameCodec.readDate(bytes(0x07, 0x0E, 0x85, 0x03, 0x1A), 0));
        assertEquals("05/03/2026;14:07", MeterProtocol.formatDateTime(bytes(0x07, 0xEA, 0x03, 0x05, 0x00, 0x0E, 0x07), 0));
        // what encodeDateTime writes for a request reads back as the same day and hour
        byte[] encoded = MeterFrameCodec.encodeDateTime(new LocalDateTime(2026, 3, 5, 14, 0));
        assertEquals("05/03/2026;14:00", MeterFrameCodec.readDate(encoded, 0));
    }

    @Test
    public void dlmsChecksumIsTheHdlcFrameCheckSequence() {
        assertArrayEquals(bytes(0x0F, 0x01), MeterProtocol.computeChecksum(bytes(0xA0, 0x07, 0x03, 0x21, 0x93)));

        // The request starts and ends with 0x7E. Its checksum is the two bytes before the closing
        // 0x7E, taken over indices 1 to n-4.
        byte[] request = new MeterProtocol().buildDisconnectRequest();
        int n = request.length;
        assertEquals(0x7E, request[0] & 0xFF);
        assertEquals(0x7E, request[n - 1] & 0xFF);
        byte[] body = Arrays.copyOfRange(request, 1, n - 3);
        assertArrayEquals(MeterProtocol.computeChecksum(body), Arrays.copyOfRange(request, n - 3, n - 1));
    }

    @Test
    public void closureRecordsStepThirtyFiveBytesAValue() throws Exception {
        // The values at 349, 384 and 419 are 35 bytes apart. The 99 at 394 lies between them, so
        // it must not appear among 11, 12 and 13 in the output.
        byte[] record = new byte[470];
        record[4] = 1; // unsegmented: no offset
        record[349] = 11; record[384] = 12; record[394] = 99; record[419] = 13;
        File report = File.createTempFile("closures", ".csv");
        MeterProtocol.writeMeasurementReport(record, report, null);
        assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").contains(";11;12;13;"));
    }

    @Test
    public void iecShortFrameIsBuiltAndChecked() {
        MeterFrameCodec session = new MeterFrameCodec();
        byte[] frame = session.buildFrame(bytes(0x49));
        // The checksum 0x4A is the byte sum of 0x49, 0x01 and 0x00.
        assertArrayEquals(bytes(0x10, 0x49, 0x01, 0x00, 0x4A, 0x16), frame);
        assertTrue(session.isValidFrame(frame));
        // With 0x02 the sum becomes 0x4B, so the stored 0x4A no longer matches.
        frame[2] = 0x02;
        assertFalse(session.isValidFrame(frame));
    }

    @Test
    public void reportGoesToBothFilesOrToTheOneThatExists() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File report = ReportWriter.createReportFile(context, "report");
        File log = ReportWriter.createReportFile(context, "log");
        // reportFile follows the most recently created file, which here is the log.
        assertEquals(log, ReportWriter.reportFile);

        // As unsigned bytes, -62 is 0xC2 and -89 is 0xA7. The log is null on the second call, so
        // that header goes only to the report.
        MeterFrameCodec.writeSectionHeader((byte) -62, report, log);
        MeterFrameCodec.writeSectionHeader((byte) -89, report, null);
        String header = "FECHA;HORA;Intensidad fase 1;Tension fase 1;Intensidad fase 2;Tension fase 2;Intensidad fase 3;Tension fase 3\n";
        String incidents = "* Peticion de incidencias cerradas de calidad de servicio\n";
        assertEquals(header + incidents, new String(Files.readAllBytes(report.toPath()), "UTF-8"));
        assertEquals(header, new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void noReportWhereTheFolderCannotBeMade() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.FILE_FOLDER));
        folder.getParentFile().mkdirs();
        // A plain file where the folder belongs makes mkdirs fail.
        assertTrue(folder.createNewFile());
        assertNull(ReportWriter.createReportFile(context, "report"));
    }

    @Test
    public void debugLogIsEncryptedInBlocks() throws Exception {
        File log = File.createTempFile("log", ".csv");
        File archive = File.createTempFile("debug", ".csv");
        byte[] text = "-> 12:00:01 7E A0 07 03 21 93 0F 01 7E\n".getBytes("UTF-8");
        Files.write(log.toPath(), text);
        ByteNibbles.archiveFiles(1, "SMHistorics dfil", log, archive);
        byte[] encrypted = Files.readAllBytes(archive.toPath());
        // Mode 1 is Cipher.ENCRYPT_MODE. PKCS5 padding always adds at least one byte, so the
        // 39-byte line becomes 48 bytes, three 16-byte blocks.
        assertEquals(0, encrypted.length % 16);
        assertTrue(encrypted.length > text.length);
        assertFalse(Arrays.equals(text, Arrays.copyOf(encrypted, text.length)));
    }
}
