/*
 * Builds the byte frames sent to a meter and turns the meter's reply frames into
 * semicolon-separated report lines. Every request is 0x7E, a body, that body's two-byte checksum
 * from computeChecksum, then 0x7E again; most bodies open with a six-byte header carrying codeA,
 * codeB and a control byte, followed by the header's own checksum and any payload. The control
 * byte comes from the per-instance state, which nextSequenceByte advances, buildAssociationRequest
 * overwrites and buildAckRequest reads, so requests must be built in the order they are sent. The
 * write*Report methods read big-endian fields at fixed distances from the base offset returned by
 * DlmsDownloadThread.parseOffset and pass the text to ReportWriter.writeToBoth. Mode flags, run
 * flags and the identifier are static, so all instances share them; the constructor resets several
 * of them, and loadSettings and saveSettings move four of them to and from the default shared
 * preferences.
 */
package barcelona.develop.android.CalidadSuministro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import barcelona.develop.android.CalidadSuministro.util.ByteNibbles;
import barcelona.develop.android.CalidadSuministro.util.Crc16Calculator;
import barcelona.develop.android.CalidadSuministro.util.ReportWriter;

import org.joda.time.LocalDateTime;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class MeterProtocol {
    /**
     * Static, so every instance shares it; the constructor resets it to false.
     */
    public static boolean loadCurveEnabled;
    public int days;
    public String customerId;

    /**
     * instantMode, debugMode, eventsEnabled and running are the four flags that loadSettings and
     * saveSettings read and write; running is also reset to false by the constructor.
     */
    public static boolean instantMode;
    public static boolean debugMode;
    public static boolean eventsEnabled;
    public static boolean running;
    public static boolean closuresEnabled;
    /**
     * Eight ASCII bytes that end the association request; it starts as a private copy of defaultId
     * and setMeterId changes it in place.
     */
    private byte[] meterId;
    /**
     * Static, so the value decoded by writeIdentifierReport is visible to every instance until any
     * constructor clears it.
     */
    private static String identifier;
    /**
     * Control byte state: the constructor sets 0x10, buildAssociationRequest replaces it,
     * nextSequenceByte advances it and buildAckRequest reads its high nibble.
     */
    private byte state;
    /**
     * These become the fourth and fifth header bytes of every frame, and are set only through
     * setCodeA and setCodeB.
     */
    private byte codeA,codeB;
    /**
     * encodeReading packs these into the history, profile and readings requests, so they must be
     * set before those builders run or the call fails with a NullPointerException.
     */
    public LocalDateTime primaryReading, secondaryReading;

    /**
     * Written as the first and last byte of every request; isAcknowledgement compares the first
     * byte of a reply against it.
     */
    public static final byte[] frameDelimiter = {0x7E};
    /**
     * These three arrays are empty, so each concat that includes them adds no bytes.
     */
    public static final byte[] prefixBytes = {};
    public static final byte[] sectionA = {};
    public static final byte[] sectionB = {};
    public static final byte[] defaultId = {48, 48, 48, 48, 48, 48, 48, 55};  // "00000007" in ASCII form
    public static boolean paused;
    public static boolean continuousInstant;
    public static boolean aborted;


    /**
     * The run flags reset here are static, so constructing a second instance also changes what any
     * existing instance sees.
     */
    public MeterProtocol() {
        paused = false;
        continuousInstant = false;
        running = false;
        aborted = false;

        // Through setCodeA and setCodeB these strings give 0x21 and 0x05, the same bytes an empty
        // argument gives, which is why the label methods report them as the default.
        this.setCodeA("16");
        this.setCodeB("2");

        this.customerId = null;
        // The array is cloned so that setMeterId's in-place writes never alter the shared
        // defaultId.
        this.meterId = this.defaultId.clone();
        setIdentifier("");
        state = (byte) 0x10;

        loadCurveEnabled = false;
        closuresEnabled = false;

    }

    /**
     * Stored values are the strings "true" and "false". instantMode is true unless "false" is
     * stored, so a missing key means true; the other three flags are true only when "true" is
     * stored.
     */
    public static void loadSettings(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        instantMode = Objects.equals(sharedPref.getString("bInstant",null), new String("false")) ? false : true;
        debugMode = Objects.equals(sharedPref.getString("bDebug",null), new String("true")) ? true : false;
        eventsEnabled = Objects.equals(sharedPref.getString("bEventos",null), new String("true")) ? true : false;
        running = Objects.equals(sharedPref.getString("running",null), new String("true")) ? true : false;
    }

    /**
     * Returns the unsigned byte at offset; an offset outside the array yields 0 rather than an
     * exception, so formatDateTime prints 00 for fields past the end.
     */
    public static int readUByte(byte[] data, int offset) {
        int val;
        try { val = ((int)data[offset] & 0xFF); } catch (ArrayIndexOutOfBoundsException abe) { return 0; }
        return val;
    }

    /**
     * The byte at base+17 is a length N, and the identifier is the N bytes from base+18, decoded
     * as UTF-8. The full text goes into the report line, after which the static identifier keeps
     * only characters 1 to 3, e.g. "X123ABC" becomes "123".
     */
    public static void writeIdentifierReport(byte[] bytes, File dataDirectory, File reportFile) {
        int offsetMax4 = DlmsDownloadThread.parseOffset(bytes);

        String str2 = ("Identificador de equipo E-Meter (fabricante, mod, año fabricación) :;");
        int size1Byte = readUByte(bytes, offsetMax4+17);
        byte id[] = new byte[size1Byte];
        for (int i =0; i <= size1Byte-1;i++){
            id[i] = bytes[i+18+offsetMax4];
        }
        try {
            setIdentifier(new String(id,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        str2+=getIdentifier();
        MeterProtocol.identifier = MeterProtocol.identifier.substring(1,4);

        ReportWriter.writeToBoth(dataDirectory, reportFile, str2);
    }

    /**
     * Reads a big-endian unsigned 16-bit value: bytes 0x01, 0x02 give 258.
     */
    public static int readUShort(byte[] msg, int offset) {
        int high, single, whole;
        high = (int)msg[offset] & 0xFF;
        single = high << 8;
        int low = (int)msg[offset + 1] & 0xFF;
        whole = single | low;
        return whole;
    }
    /**
     * Reads a big-endian unsigned 24-bit value: bytes 0x01, 0x00, 0x02 give 65538.
     */
    public static int readUInt24(byte[] msg, int offset) {
        int high, next, single, whole;
        high = (int)msg[offset] & 0xFF;
        next = (int)msg[offset + 1] & 0xFF;
        single = high << 16 | next << 8;
        whole = single | ((int)msg[offset + 2] & 0xFF);
        return whole;
    }
    /**
     * Reads a big-endian signed 32-bit value. The first byte is left unmasked so its sign carries
     * through, e.g. 0xFF 0xFF 0xFF 0xFE gives -2.
     */
    public static int readInt32(byte[] msg, int offset) {
        int whole, high, single, next;
        high = (int)msg[offset] << 0x18;
        next = (int)msg[offset + 1] & 0xFF;
        single = next << 0x10;
        whole = high | single | ((int)msg[offset + 2] & 0xFF) << 8 | ((int)msg[offset + 3] & 0xFF);
        return whole;
    }

    /**
     * Writes two CSV blocks, each a header row and one value row, both using the timestamp at
     * base+22. Values sit one byte apart: the 32-bit values every 5 bytes from base+56 and the
     * 16-bit values every 3 bytes from base+35, which gives each value row as many columns as its
     * header.
     */
    public static void writeInstantReport(byte[] byteArr, File dir, File fileName) {
        String s=null, s2, s3, s4, s5, s6, s7, s8, s9, s10, s11, s12, s13, s14, s15;

        int offsetMax4 = DlmsDownloadThread.parseOffset(byteArr);
        s8 = formatDateTime(byteArr, offsetMax4+22)+";";
        s9 = readInt32(byteArr, offsetMax4+56)+";";
        s10 = readInt32(byteArr, offsetMax4+61)+";";
        s11 = readInt32(byteArr, offsetMax4+66)+";";
        s12 = readInt32(byteArr, offsetMax4+71)+";";
        s13 = readUShort(byteArr, offsetMax4+76)+"\n";


        s2 = formatDateTime(byteArr, offsetMax4+22)+";";
        s3 = readUShort(byteArr, offsetMax4+35)+";";
        s4 = readUShort(byteArr, offsetMax4+38)+";";
        s5 = readUShort(byteArr, offsetMax4+41)+";";
        s6 = readUShort(byteArr, offsetMax4+44)+";";
        s7 = readUShort(byteArr, offsetMax4+47)+";";
        s14 = readUShort(byteArr, offsetMax4+50)+";";
        s15 = readUShort(byteArr, offsetMax4+53)+"\n";

        s = "\n* Lectura de valores instantaneos\n" +
                "FECHA;HORA;Potencia activa P+;Potencia activa P-;Potencia reactiva Q+;Potencia reactiva Q-;FactorPotencia \n"+
                s8 + s9 + s10+ s11+ s12 + s13 +
                "FECHA;HORA;Tension fase 1;Intensidad fase 1;Tension fase 2;Intensidad fase 2;Tension fase 3;Intensidad fase 3;Suma Intensidades\n"+
                s2+s3+s4+s5+s6+s7+s14+s15;
        ReportWriter.writeToBoth(dir, fileName, s);
    }

    /**
     * Uses the same length-prefixed layout as writeIdentifierReport, but the serial string only
     * goes into the report and the static identifier is left untouched.
     */
    public static void writeSerialReport(byte[] byteArr, File dir, File fileName) {
        int offsetMax4 = DlmsDownloadThread.parseOffset(byteArr);
        String s2 = ("* Informacion general\n"+"Indentificacion de equipo (No Serie) :;");
        int size1Byte = readUByte(byteArr, offsetMax4+17);
        byte id[] = new byte[size1Byte];
        for (int i =0; i <= size1Byte-1;i++){
            id[i] = byteArr[i+18+offsetMax4];
        }
        try {
             s2 += new String(id,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ReportWriter.writeToBoth(dir, fileName, s2);
    }

    /**
     * Writes one line of two timestamps with the single byte at base+17 between them, each field
     * ending in ";".
     */
    public static void writeDeviceInfoReport(byte[] byteArr, File dir, File fileName) {
        String s2, s3, s4;

        int offsetMax4 = DlmsDownloadThread.parseOffset(byteArr);
        s2 = formatDateTime(byteArr, offsetMax4+4)+";";
        s3 =  readUByte(byteArr, offsetMax4+17)+";";
        s4 = formatDateTime(byteArr, offsetMax4+20)+";";
        ReportWriter.writeToBoth(dir, fileName, s2 + s3 + s4);
    }

    /**
     * Reads the temperature and then eleven more signed 32-bit values every 35 bytes from base+66
     * to base+416. The maximum's timestamp at base+457 is written before its value at base+451.
     */
    public static void writeMeasurementReport(byte[] byteArr, File dir, File fileName) {
        int offsetMax4 = DlmsDownloadThread.parseOffset(byteArr);
        String fecha = formatDateTime(byteArr, offsetMax4+4)+";";
        String fecha2 = formatDateTime(byteArr, offsetMax4+18)+";";
        String temperatura = readInt32(byteArr, offsetMax4+31)+";";
        String s3 = readInt32(byteArr, offsetMax4+66)+";";

        String s4 = readInt32(byteArr, offsetMax4+101)+";";
        String s5 = readInt32(byteArr, offsetMax4+136)+";";
        String s6 = readInt32(byteArr, offsetMax4+171)+";";

        String s7 = readInt32(byteArr, offsetMax4+206)+";";
        String s8 = readInt32(byteArr, offsetMax4+241)+";";
        String s9 = readInt32(byteArr, offsetMax4+276)+";";

        String s10 = readInt32(byteArr, offsetMax4+311)+";";
        String s11 = readInt32(byteArr, offsetMax4+346)+";";
        String s12 = readInt32(byteArr, offsetMax4+381)+";";

        String s13 = readInt32(byteArr, offsetMax4+416)+";";
        String fechasMAX = formatDateTime(byteArr, offsetMax4+457)+";";
        String valorMAX = readInt32(byteArr, offsetMax4+451)+";";

        ReportWriter.writeToBoth(dir, fileName, fecha + fecha2 + temperatura +s3+s4+s5+s6+s7+s8+s9+s10+s11+s12+s13+fechasMAX+valorMAX);
    }

    /**
     * Writes a timestamp followed by six signed 32-bit values every 5 bytes from base+19.
     */
    public static void writeRegisterReport(byte[] byteArr, File dir, File fileName) {
        int offsetMax4 = DlmsDownloadThread.parseOffset(byteArr);
        String fecha = formatDateTime(byteArr,offsetMax4+4) +";";

        String s3 = readInt32(byteArr,offsetMax4+19) +";";
        String s4 = readInt32(byteArr,offsetMax4+24) +";";
        String s5 = readInt32(byteArr,offsetMax4+29) +";";
        String s6 = readInt32(byteArr,offsetMax4+34) +";";
        String s7 = readInt32(byteArr,offsetMax4+39) +";";
        String s8 = readInt32(byteArr,offsetMax4+44) +";";

        ReportWriter.writeToBoth(dir, fileName, fecha+s3+s4+s5+s6+s7+s8);
    }

    /**
     * This line ends in a newline, unlike the other single-line reports in this class.
     */
    public static void writeClockReport(byte[] byteArr, File dir, File fileName) {
        int offsetMax4 = DlmsDownloadThread.parseOffset(byteArr);
        String hora = formatDateTime(byteArr, offsetMax4 + 18)+"\n";
        String s1 = ("Hora del equipo :;");

        ReportWriter.writeToBoth(dir, fileName, s1 + hora);
    }

    /**
     * Reads the year (16-bit at offset), month (+2), day (+3), hour (+5) and minute (+6), and
     * skips +4. Single-digit parts are zero-padded, so minute 7 prints as 07, and the ";" splits
     * date and time into the FECHA and HORA columns; on a short array the year read throws, while
     * the byte fields give 0.
     */
    public static String formatDateTime(byte[] Array, int offset) {
        String str3 = new String();
        String year, mes, dia, hora, min;

        dia = String.format("%02d", readUByte(Array, offset+3));
        mes = String.format("%02d", readUByte(Array, offset+2));
        year = String.format("%04d", readUShort(Array, offset));
        hora = String.format("%02d", readUByte(Array, offset+5));
        min = String.format("%02d", readUByte(Array, offset+6));
        str3 = dia+"/"+mes+"/"+year+";"+hora+":"+min;
        return str3;
    }

    /**
     * Each flag goes through its own editor and apply(), so the writes are asynchronous and not
     * committed together; the values are the strings loadSettings expects.
     */
    public static void saveSettings(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        (instantMode ?
                sharedPref.edit().putString("bInstant","true")
                :
                sharedPref.edit().putString("bInstant","false")).apply();
        (eventsEnabled ?
                sharedPref.edit().putString("bEventos","true")
                :
                sharedPref.edit().putString("bEventos","false")).apply();
        (debugMode ?
                sharedPref.edit().putString("bDebug","true")
                :
                sharedPref.edit().putString("bDebug","false")).apply();
        boolean running = MeterProtocol.running;
        SharedPreferences.Editor editor = sharedPref.edit();
        (running ?
                editor.putString("running","true")
                :
                editor.putString("running","false")).apply();

    }

    /**
     * Joins the arrays in argument order. Empty arrays add nothing, so the empty placeholders in
     * the builders leave the frames unchanged.
     */
    public static byte[] concat(byte[] ...a) {
        int totalLength = 0;
        for (int i=0; i<a.length; i++) {
            totalLength += a[i].length;
        }
        byte[] result = new byte[totalLength];
        int offset = 0;
        for (int i=0; i<a.length; i++) {
            System.arraycopy(a[i],0,result,offset,a[i].length);
            offset += a[i].length;
        }
        return result;
    }

    /**
     * Packs a date-time into a 14-byte field: 0x09, then the length 12 of the bytes that follow,
     * then the year high byte first, month, day, 0xFF, hour, minute, zero seconds and four fixed
     * trailing bytes; e.g. hour 13 and minute 5 become 0x0D and 0x05.
     */
    public static byte[] encodeReading(LocalDateTime reading) {
        byte[] result = new byte[14];
        result[0] = (byte) 0x09;
        result[1] = (byte) 0x0C; // data-length
        int val = reading.getYear();
        result[2] = (byte) (val >> 8); result[3] = (byte) val;  // year
        val = reading.getMonthOfYear();
        result[4] = (byte) val; // month
        val = reading.getDayOfMonth();
        result[5] = (byte) val; // day
        result[6] = (byte) 0xFF; // day of week
        val = reading.getHourOfDay();
        result[7] = (byte) val; // hour
        val = reading.getMinuteOfHour();
        result[8] = (byte) val; // minutes
        result[9] = (byte) 0x00; // seconds
        result[10] = (byte) 0xFF;

        result[11] = (byte) 0x80;
        result[12] = (byte) 0x00;
        result[13] = (byte) 0x80;
        return result;
    }

    // Reverses the byte order and then the bit order inside each byte
    public static void reverseBitsInBytes(byte[] arr) {
        if (arr == null) {
            return;
        }
        // With arr.length / 2 swaps, the middle element of an odd-length array stays in place.
        for(int i = 0; i < arr.length / 2; i++) {
            byte temp = arr[i];
            arr[i] = arr[arr.length - i - 1];
            arr[arr.length - i - 1] = temp;
        }
        for (int i = 0; i<arr.length; i++) {
            // Integer.reverse moves the byte's bits 0-7 to bits 31-24 and >>> 24 brings them back,
            // dropping the sign-extension bits; e.g. 0x01 becomes 0x80 and 0x80 becomes 0x01.
            arr[i] = (byte) (Integer.reverse(arr[i]) >>> 24);
        }

    }

    // Advances the sequence counters kept in the high and low nibbles of state
    public byte nextSequenceByte(int flags) {
        // Starting from the constructor's 0x10 (high nibble 1, low nibble 0), the high counter
        // becomes 3 and the low counter 2, so the call returns 0x32; the next call returns 0x54.
        int highNibble = ByteNibbles.highNibble(this.state);
        int lowNibble = ByteNibbles.lowNibble(this.state);

        int value;
        // The high counter steps by 2 and wraps from 0xF to 1, so an odd start runs 1, 3, 5 ... F,
        // 1.
        if ((highNibble & 0xF) == 0b1111) {
            value = 0b00000001;
        } else {
            value = highNibble + (int) 2;
        }
        value = value << 4;
        // The new high nibble is stored before the flag check, so the flag 1 path advances only
        // the high counter.
        this.state =  (byte) (value  | lowNibble);
        // With flag 1 the result is the new high nibble with bit 0 set, e.g. 0x51 from a high
        // nibble of 3, and the low counter in state stays as it was.
        if (flags == 1) {
            value = value | 0b0000001;
            return (byte) value;
        }

        // The low counter steps by 2 and returns to 0 after 0xE; because + binds tighter than |,
        // this ORs in lowNibble + 2.
        if ((lowNibble & 0b1110) == 0b1110) {
            value = value | 0b0000000;
        } else {
            value = value | lowNibble + (int) 2;
        }
        this.state = (byte) value;
        return this.state;
    }

    /**
     * Works on a copy, so the caller's bytes are untouched. Reversing byte and bit order and then
     * reversing the bytes back leaves each byte bit-reversed in its own position before the CRC.
     * The CRC is complemented with 0xFFFF and returned as two bytes, high byte first, each
     * bit-reversed; e.g. 0x1234 becomes 34 12 in intToBytes, is reordered to 12 34 and is then
     * bit-reversed to 48 2C.
     */
    public static byte[] computeChecksum(byte[] ce) {
        byte[] conversion = new byte[ce.length];
        for (int i =0; i < ce.length; i++) {
            conversion[i] = ce[i];
        }
        reverseBitsInBytes(conversion);
        reverseBytes(conversion);
        Crc16Calculator crc16calc = new Crc16Calculator();
        crc16calc.update(conversion, 0, conversion.length);
        long value = crc16calc.getValue();
        byte[] valueBytes = intToBytes((int) (value ^ (long) 0xFFFF), 2);
        reverseBitsInBytes(valueBytes);
        return valueBytes;
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static void setIdentifier(String identifier) {
        MeterProtocol.identifier = identifier;
    }

    /**
     * Fills the value big-endian and then reverses it, so the result is little-endian: 0x1234 with
     * a count of 2 gives 34 12. Any count other than 2 writes four bytes, e.g. 0x01020304 gives 04
     * 03 02 01.
     */
    public static byte[] intToBytes(int value, int bytesNeeded) {
        byte[] result = new byte[bytesNeeded];
        if (bytesNeeded == 2) {
            result[1] = (byte) ((value & 0x000000FF) >>> 0);
            result[0] = (byte) ((value & 0x0000FF00) >>> 8);
        } else {
            result[3] = (byte) ((value & 0x000000FF) >>> 0);
            result[2] = (byte) ((value & 0x0000FF00) >>> 8);
            result[1] = (byte) ((value & 0x00FF0000) >>> 16);
            result[0] = (byte) ((value & 0xFF000000) >>> 24);
        }
        reverseBytes(result);
        return result;
    }

    /**
     * Reverses the array in place; null and single-byte arrays are left as they are.
     */
    public static void reverseBytes(byte[] data) {
        if (data == null) {
            return;
        }
        int start = 0;
        int end = data.length - 1;
        while (start < end) {
            byte temp = data[start];
            data[start] = data[end];
            data[end] = temp;
            start++;
            end--;
        }
    }


    /**
     * Checks only the first byte against the frame delimiter; an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean isAcknowledgement(byte[] reception) {
        return (reception[0] == frameDelimiter[0]);
    }


    /**
     * Uses a fixed control byte instead of nextSequenceByte, so the sequence state does not
     * advance, and the checksum covers only the six header bytes because there is no payload.
     */
    public byte[] buildInitRequest() {
        byte[] header = {(byte) 0xA0,(byte) 0x1F,
                (byte) 0x02,
                this.codeA,this.codeB,
                (byte) 0x93};
        byte[] body = concat(header);
        byte[] requestBytes = concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
        return requestBytes;
    }

    /**
     * The header is checksummed on its own and the whole body is checksummed again, giving
     * delimiter, header, header checksum, payload, body checksum, delimiter.
     */
    public byte[] buildDataRequest(byte[] data) {
        byte[] header = {(byte) 0xA0,
                (byte) 0x14,
                (byte) 0x02,
                this.codeA,
                this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(concat(header, computeChecksum(header), prefixBytes), new byte[] {}, data);
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }
    /**
     * The payload is the two 14-byte encoded readings, primary first, so both readings must be set
     * before this call.
     */
    public byte[] buildReadingsQueryRequest(int billOffset, int maxBills) {
        byte[] header = {(byte) 0xA0,(byte) 0x4d,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] headerBlock = concat(header, computeChecksum(header), prefixBytes);
        byte[] objectLoop = {};
        byte[] body = concat(headerBlock,
                objectLoop,
                new byte[] {},
                encodeReading(primaryReading),
                encodeReading(secondaryReading),
                new byte[] {}
        );
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }
    public byte[] buildQueryRequest(int billOffset, int maxBills) {
        byte[] somethingHeader = {(byte) 0xA0,(byte) 0x1a,
                (byte) 0x02,
                this.codeA,
                this.codeB,
                nextSequenceByte(0)};
        byte[] objectLoop = {};
        byte[] body = concat(concat(concat(somethingHeader, computeChecksum(somethingHeader), prefixBytes), objectLoop));
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }

    /**
     * Builds the same frame shape as buildProfileRequest and buildReadingsQueryRequest; the frames
     * differ only in the sequence byte each call takes.
     */
    public byte[] buildHistoryRequest() {
        byte[] header = {(byte) 0xA0,(byte) 0x4d,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(concat(header, computeChecksum(header), prefixBytes),
                new byte[] {},
                new byte[] {},
                encodeReading(primaryReading),
                encodeReading(secondaryReading),
                new byte[] {}
        );
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }

    /**
     * Like buildInitRequest, it has a fixed control byte and no header checksum or payload, and it
     * leaves the sequence state as it is.
     */
    public byte[] buildDisconnectRequest() {
        byte[] header = {(byte) 0xA0,(byte) 0x08,
                (byte) 0x02,
                this.codeA,this.codeB,
                (byte) 0x53};
        byte[] body = concat(header);
        byte[] requestBytes = concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
        return requestBytes;
    }
    public byte[] buildProfileRequest() {
        byte[] header = {(byte) 0xA0,(byte) 0x4d,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(concat(header, computeChecksum(header), prefixBytes),
                new byte[] {},
                new byte[] {},
                encodeReading(primaryReading),
                encodeReading(secondaryReading),
                new byte[] {}
        );
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }

    /**
     * The payload is the two bytes 'b' and 0x00, placed after the header checksum.
     */
    public byte[] buildReleaseRequest() {
        byte[] somethingHeader = {(byte) 0xA0,(byte) 0x0F,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] somethingBody = { (byte) 'b', 0x00 };
        byte[] body = concat(concat(concat(somethingHeader, computeChecksum(somethingHeader), prefixBytes), somethingBody));
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }

    public byte[] buildCurveEntriesRequest() {
        byte[] somethingHeader = {(byte) 0xA0,(byte) 0x1a,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(somethingHeader, computeChecksum(somethingHeader), prefixBytes);
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }

    /**
     * The given byte replaces state before it is sent, so later nextSequenceByte calls count on
     * from it. The payload ends with the eight meterId bytes, so setMeterId must run first for
     * anything other than defaultId to be sent.
     */
    public byte[] buildAssociationRequest(byte comando) {
        state = comando;
        byte[] header = {(byte) 0xA0,(byte) 0x45,
                (byte) 0x02,
                this.codeA,this.codeB,
                state};
        byte[] body = concat(concat(header, computeChecksum(header), prefixBytes),
                new byte[] {},
                sectionA,
                new byte[] {},
                sectionB,
                new byte[] {},
                this.meterId,
                new byte[] {}
        );
        byte[] requestBytes = concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
        return requestBytes;
    }
    /**
     * Uses the current high nibble with bit 0 set and does not advance state, e.g. a state of 0x32
     * gives 0x31; the checksum covers only the header.
     */
    public byte[] buildAckRequest() {
        byte sl = ByteNibbles.highNibble(state);
        ByteNibbles.lowNibble(state);
        byte[] header = {(byte) 0xA0,(byte) 0x08,
                (byte) 0x02,
                this.codeA,this.codeB,
                (byte) (sl << 4 | 1)};
        byte[] requestBytes = concat(frameDelimiter, header, computeChecksum(header), frameDelimiter);
        return requestBytes;
    }
    public byte[] buildInstantRequest() {
        byte[] somethingHeader = {(byte) 0xA0,(byte) 0x1a,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(somethingHeader, computeChecksum(somethingHeader), prefixBytes);
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }
    /**
     * Flag 1 advances only the high counter and sets bit 0 of the control byte; the frame has no
     * header checksum or payload.
     */
    public byte[] buildNextSegmentRequest() {
        byte[] header = {(byte) 0xA0,(byte) 0x08,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(1)};
        byte[] body = concat(header);
        byte[] requestBytes = concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
        return requestBytes;
    }

    /**
     * The command bytes follow the header checksum and are closed by a single 0x00.
     */
    public byte[] buildGetRequest(byte[] comando) {
        byte[] headerWrite = {(byte) 0xA0,(byte) 0x1A,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] footerWrite = { (byte) 0x00 };
        byte[] body = concat(  concat ( headerWrite,  computeChecksum(headerWrite), prefixBytes ),
                new byte[] {},
                comando,
                footerWrite
        );
        byte[] requestBytes = concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
        return requestBytes;
    }

    /**
     * Builds the same shape as buildTimeRequest, buildSerialRequest, buildInstantRequest,
     * buildQueryRequest and buildCurveEntriesRequest: a header and its checksum with no payload.
     */
    public byte[] buildIdentifierRequest() {
        byte[] somethingHeader = {(byte) 0xA0,(byte) 0x1a,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(somethingHeader, computeChecksum(somethingHeader), prefixBytes);
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }
    public byte[] buildTimeRequest() {
        byte[] somethingHeader = {(byte) 0xA0,(byte) 0x1a,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(somethingHeader, computeChecksum(somethingHeader), prefixBytes);
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }
    public byte[] buildSerialRequest() {
        byte[] somethingHeader = {(byte) 0xA0,(byte) 0x1a,
                (byte) 0x02,
                this.codeA,this.codeB,
                nextSequenceByte(0)};
        byte[] body = concat(somethingHeader, computeChecksum(somethingHeader), prefixBytes);
        return concat(frameDelimiter, body, computeChecksum(body), frameDelimiter);
    }

    /**
     * Left-pads with ASCII '0' to eight bytes, e.g. "123" becomes 00000123, while a longer string
     * keeps only its first eight bytes; characters outside US-ASCII are encoded as '?'.
     */
    public void setMeterId(String identificador) {
        byte[] identNumber = identificador.getBytes(StandardCharsets.US_ASCII);
        int targetLength = 8;
        int lengthChars = identNumber.length;
        int k=0;

        for (int i=1; i<=8; i++) {
            if (i<(targetLength - lengthChars + 1)) {//Si no llega al limite, rellenamos con '0'.
                this.meterId[i-1] = (byte) 0x30;
            } else {
                this.meterId[i-1] = identNumber[k];
                k++;
            }
        }
    }

    /**
     * A number n becomes (n << 1 | 1) & 0xFF, e.g. "16" gives 0x21 and "200" gives 0x91. An empty
     * string gives 0x21 directly, and non-numeric text or null makes parseInt throw
     * NumberFormatException.
     */
    public void setCodeA(String comando) {
        //"16" = default
        this.codeA = Objects.equals(comando, "") ? (byte) 0x21 : (byte) ((Integer.parseInt(comando)<<1|1)>>>0 & 0xFF);
    }

    /**
     * Uses the same mapping as setCodeA, but an empty string gives 0x05, the same byte "2"
     * produces.
     */
    public void setCodeB(String comando) {
        //"2" = default
        this.codeB = !Objects.equals(comando, "") ?(byte) ((Integer.parseInt(comando)<<1|1)>>>0 & 0xFF):(byte) 0x05;
    }

    /**
     * Any setting that maps to 0x21, including "16", is reported as the default.
     */
    public String getCodeALabel() {
        if (this.codeA == (byte) 0x21) {
            return "valor por defecto";
        } else {
            return ByteNibbles.toHexString(new byte[] {this.codeA});
        }
    }

    /**
     * Works like getCodeALabel, but for codeB and its 0x05 default.
     */
    public String getCodeBLabel() {
        if (this.codeB == (byte) 0x05) {
            return "valor por defecto";
        } else {
            return ByteNibbles.toHexString(new byte[] {this.codeB});
        }
    }


}
