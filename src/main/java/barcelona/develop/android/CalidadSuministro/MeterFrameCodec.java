/*
 * Builds request frames for a metering device and turns its reply frames into semicolon-separated
 * report lines. Outgoing requests come from buildRequest (long frames starting 0x68) or buildFrame
 * (short frames starting 0x10), using the instance's address, channel, password and start/end
 * times; each built frame ends with a computeChecksum byte and 0x16, and isValidFrame checks
 * replies with the same checksum. The static parsers read fields at fixed offsets with
 * little-endian integer readers and with the 5-byte date packing that encodeDateTime writes and
 * readDate reads. Each parser hands its line to ReportWriter.writeToBoth with both report files.
 * The static flags are shared by every instance; the constructor clears most of them, and
 * loadSettings/saveSettings sync four of them with the default SharedPreferences.
 */
package barcelona.develop.android.CalidadSuministro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import barcelona.develop.android.CalidadSuministro.util.ReportWriter;

import org.joda.time.LocalDateTime;

import java.io.File;
import java.util.Objects;
import java.util.TimeZone;

public class MeterFrameCodec {
    /**
     * Address, channel and password are kept as decimal strings and parsed with Integer.parseInt
     * each time a frame is built, so a non-numeric value makes buildFrame/buildRequest throw
     * NumberFormatException. The address becomes 2 little-endian bytes, the channel is cast to one
     * byte (only its low 8 bits survive) and the password becomes 4 little-endian bytes.
     */
    public String deviceAddress = "1";
    public String channelId = "1";
    public String password = "1";
    public String customerId = null;
    /**
     * Static, so every instance and caller sees the same value; instantMode, debugMode,
     * eventsEnabled and continuousInstant are not touched by the constructor.
     */
    public static boolean instantMode;
    /**
     * Start and end of the requested range; the date-range cases of buildRequest pass both to
     * encodeDateTime, which calls methods on them, so they must be set before those requests are
     * built.
     */
    public LocalDateTime startTime;
    public LocalDateTime endTime;
    public static boolean debugMode;
    public static boolean hasSettings;
    public static boolean sessionOpen;
    public static boolean eventsEnabled;
    public static boolean running;
    public static boolean aborted;
    public static boolean loadCurveEnabled;
    public static boolean quarterHourCurve;
    public static boolean closuresEnabled;
    public static boolean continuousInstant;

    /**
     * Resets seven of the shared static flags, including running, so creating a codec after
     * loadSettings discards the running value just loaded.
     */
    public MeterFrameCodec() {
        hasSettings = false;
        sessionOpen = false;
        running = false;
        aborted = false;
        loadCurveEnabled = false;
        quarterHourCurve = false;
        closuresEnabled = false;
    }


    // ============================================================================================
    // =================================== DATE FUNCTIONS =========================================
    // ============================================================================================
    //convierte un numero entero a un array de bytes
    public static byte[] intToBytes(int number, int size){
        // Writes the value big-endian into indexes 0..1 (size 2) or 0..3 (any other size), then
        // reverses the whole array, giving little-endian order; e.g. 0x0102 with size 2 becomes
        // {0x02, 0x01}. A size other than 2 must be at least 4, and with size 2 the upper two
        // bytes of number are dropped.
        byte[] bytes = new byte[size];

        if (size == 2) {
            bytes[1] = (byte) ((number & 0x000000FF) >>> (4 * 0));
            bytes[0] = (byte) ((number & 0x0000FF00) >>> (4 * 2));
        }else{
            bytes[3] = (byte) ((number & 0x000000FF) >>> (4 * 0));
            bytes[2] = (byte) ((number & 0x0000FF00) >>> (4 * 2));
            bytes[1] = (byte) ((number & 0x00FF0000) >>> (4 * 4));
            bytes[0] = (byte) ((number & 0xFF000000) >>> (4 * 6));
        }

        reverseArray(bytes);
        return bytes;
    }
    // bits operations
    private static void setBit(byte[] bytes, int bitIndex, int value) {
        // Positions count from the most significant bit of bytes[0]: position 0 is 0x80 of byte 0,
        // position 9 is 0x40 of byte 1. The low byte of 0xFF7F >> offset has only that bit cleared
        // (0x7F, 0xBF, ...), then value, expected 0 or 1, is ORed in at bit 7 - offset.
        int index = bitIndex / 8;
        int offset = bitIndex % 8;
        bytes[index] = (byte) (bytes[index] & ((int) (0xFF7F) >> offset));
        bytes[index] = (byte) (bytes[index] | ((byte) (value << (8 - (offset + 1)))));
    }

    private static int bitAt(byte aByte, int bitIndex) {
        // Unlike setBit, counts from the least significant bit: bitAt(10, 1) is 1 and bitAt(10, 2)
        // is 0. Only bitIndex % 8 is used.
        return (aByte >> (bitIndex % 8)) & 1;
    }
    // ===========================================================

    // return a byte array of size 5, with LSB format
    public static byte[] encodeDateTime(LocalDateTime dt) {
        // Each field loop copies value bit i to position utcOffset + i, so the lowest value bit
        // lands at the lowest position; dayoffset stays 0 and only utcOffset advances. Layout from
        // position 0: minute (6 bits, taken from the constant byte 0, so always 0), two zero bits,
        // hour (5), two zero bits, daylight flag, day of month (5), day of week (3), month (4),
        // four zero bits, year minus 2000 (7), one zero bit: 40 bits in all.
        int utcOffset = 0;
        int dayoffset = 0;
        byte[] retBytes = new byte[5];
        byte bits;
        for (int i = 5; i >= 0; i--) {
            setBit(retBytes, i + utcOffset, bitAt((byte) 0, i));
        }
        utcOffset += 6;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        bits = (byte) dt.getHourOfDay();
        for (int i = 4; i >= 0; i--) {
            setBit(retBytes, i + utcOffset + dayoffset, bitAt(bits, i));
        }
        utcOffset += 5;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        TimeZone europeMadrid = TimeZone.getTimeZone("Europe/Madrid");
        // 1 when the Europe/Madrid zone is in daylight saving time at dt.toDate(); readDate does
        // not read this bit.
        setBit(retBytes, utcOffset, (europeMadrid.inDaylightTime(dt.toDate()))? 1:0);
        utcOffset += 1;
        bits = (byte) dt.getDayOfMonth();
        for (int i = 4; i >= 0; i--) {
            setBit(retBytes, i + utcOffset + dayoffset, bitAt(bits, i));
        }
        utcOffset += 5;
        // Joda's day of week runs from 1 (Monday) to 7 (Sunday), which fits the 3 bits.
        bits = (byte) dt.getDayOfWeek();
        for (int i = 2; i >= 0; i--) {
            setBit(retBytes, i + utcOffset + dayoffset, bitAt(bits, i));
        }
        utcOffset += 3;
        bits = (byte) dt.getMonthOfYear();
        for (int i = 3; i >= 0; i--) {
            setBit(retBytes, i + utcOffset + dayoffset, bitAt(bits, i));
        }
        utcOffset += 4;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        setBit(retBytes, utcOffset, 0);
        utcOffset += 1;
        // Years 2000 to 2127 fit the 7 bits; for other years the cast and bitAt keep only the low
        // seven bits.
        bits = (byte) (dt.getYear() - 2000);
        for (int i = 6; i >= 0; i--) {
            setBit(retBytes, i + utcOffset + dayoffset, bitAt(bits, i));
        }

        utcOffset += 7;
        setBit(retBytes, utcOffset, 0);

        // reverseBits mirrors the whole 40-bit string and reverseArray restores byte order, so the
        // net effect mirrors the bits inside each byte: a field starting at position p gets its
        // low bit at weight 2^(p % 8) of byte p / 8. Example, 15 Mar 2021 10:xx, a Monday in
        // winter time: hour 10 is first set as 0x50 in byte 1 and mirrors to 0x0A, giving {0x00,
        // 0x0A, 0x2F, 0x03, 0x15}, where byte 2 is day 15 plus weekday 1 << 5.
        reverseBits(retBytes);
        reverseArray(retBytes);
        return retBytes;
    }


    //lee una fecha de la trama recibida y la devuelve en un String
    public static String readDate(byte[] frame, int position){
        // Decodes the 5-byte packing written by encodeDateTime, starting at frame[position]; frame
        // needs at least position + 5 bytes.
        int offset = 0;
        String date= new String();
        int i=4;
        byte[] readnumber = {0};
        byte minute= 0;
        byte hour=0;
        byte day=0;
        byte month=0;
        byte year=0;
        byte[] data = new byte[5];
        for (int i2 = 0; i2 < 5; i2++) {
            data[i2] = frame[i2 + position];
        }
        // reverseArray followed by reverseBits leaves the bytes in place with each byte's bits
        // mirrored, so every field now sits at the top of its byte in reversed bit order.
        reverseArray(data);
        reverseBits(data);

        // Each field is masked and shifted down, then the setBit loop writes bit i2 at MSB-first
        // position offset + i2, which mirrors it back; the result equals the field's low bits in
        // the received byte, here byte 0 & 0x3F.
        minute = (byte) ((data[0]&0xFC)>>>2);
        offset=2;
        for (int i2 = 5; i2 >= 0; i2--) {
            setBit(readnumber, (i2+offset), bitAt(minute, i2));
        }
        minute = readnumber[0];
        // readnumber must be cleared between fields: setBit only rewrites positions offset..7, so
        // a bit the minute left at position 2 would otherwise stay in the hour.
        readnumber[0] = 0;
        // Hour is received byte 1 & 0x1F; the daylight bit at the top of that byte is dropped.
        hour = (byte) ((data[1]&0xF8)>>>3);
        i=4;
        offset=3;
        for (int i2 = i; i2 >= 0; i2--) {
            setBit(readnumber, (i2+offset), bitAt(hour, i2));
        }
        hour = readnumber[0];
        readnumber[0] = 0;

        // Day of month is received byte 2 & 0x1F; the weekday bits above it are dropped.
        day =(byte) ((data[2]&0xF8)>>>3);
        offset=3;
        for (int i2 = 4; i2 >= 0; i2--) {
            setBit(readnumber, (i2+offset), bitAt(day, i2));
        }
        day = readnumber[0];
        readnumber[0] = 0;

        month =(byte) ((data[3]&0xF0)>>>4);
        offset=4;
        for (int i2 = 3; i2 >= 0; i2--) {
            setBit(readnumber, (i2+offset), bitAt(month, i2));
        }
        month = readnumber[0];
        readnumber[0] = 0;

        year =(byte) ((data[4]&0xFE)>>>1);
        offset=1;
        for (int i2 = 6; i2 >= 0; i2--) {
            setBit(readnumber, (i2+offset), bitAt(year, i2));
        }
        year = readnumber[0];
        // Gives dd/MM/20yy;HH:mm, e.g. {0x00, 0x0A, 0x2F, 0x03, 0x15} reads as 15/03/2021;10:00;
        // the year always gets the 20 prefix.
        date = String.format("%02d", (int) day)+"/"+String.format("%02d", (int) month)+"/20" + String.format("%02d", (int) year)+";"+String.format("%02d", (int) hour)+":"+String.format("%02d", (int) minute) ;

        return date;
    }
    //lee un campo de dos bytes (maximo 59) y lo añade a la fecha leida con readDate a continuacion
    public static String readTime(byte[] data, int position){
        // Reads a 7-byte field: two bytes, the second holding the seconds, then the 5-byte date.
        byte[] readdata = new byte[2];
        readdata[0]= data[position];
        readdata[1]= data[position+1];
        // reverseBits swaps the two bytes and mirrors each, so readdata[0] is data[position + 1]
        // with its bits mirrored; e.g. 0x1C there reads as 0x38, 56 seconds.
        reverseBits(readdata);
        byte segundos = readdata[0];
        String fecha = "";
        // segundos is a signed byte, so values 60 to 127 are shown as 59.
        if(segundos >= 60){
            segundos = 59;
        }
        // Result is dd/MM/20yy;HH:mm:ss.
        fecha = readDate(data,position+2)+":"+String.format("%02d", (int) segundos) ;
        return fecha;
    }


    // ============================================================================================
    // ================================= ARRAY FUNCTIONS ==========================================
    // ============================================================================================

    //concatena dos o mas arrays de bytes
    public static byte[] concat(byte[]... arrays)
    {
        // Two passes: the first sums lengths to size the result, the second copies each array in
        // argument order; no arguments give an empty array.
        int totalLength = 0;
        for (int i = 0; i < arrays.length; i++) {
            totalLength += arrays[i].length;
        }

        byte[] result = new byte[totalLength];

        int currentIndex = 0;
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
            currentIndex += arrays[i].length;
        }

        return result;
    }
    // reverse the order of bytes in an array
    public static void reverseArray(byte[] array)
    {
        // Check for null:
        if (array == null)
        {
            return;
        }
        // Swaps from both ends toward the middle in place; arrays of length 0 or 1 are left as
        // they are.
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i)
        {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }
    // reverse the order of bits in an array
    public static void reverseBits(byte[] array){
        // Check for null:
        if (array == null)
        {
            return;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i)
        {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
        // map the bits in each byte to its normal order
        for (int k = 0; k < array.length; k++) {
            // After the byte order is reversed, each byte is bit-mirrored, so the whole bit string
            // is reversed end to end. Integer.reverse moves the byte's low 8 bits, mirrored, to
            // the top of the int; >>> 24 brings them down and drops the sign-extension bits, so
            // 0x01 becomes 0x80.
            array[k] = (byte) (Integer.reverse(array[k]) >>> 24);
        }
    }
    // metodo para convertir un array de bytes en un entero sin signo
    public static int readUnsignedByte(byte[] bytearray,int offset){
        // Masking with 0xFF undoes sign extension, giving 0..255; e.g. byte 0xC1 reads as 193.
        int data = (int)(bytearray[offset])& 0xFF;
        return data;
    }
    // metodo para convertir un array de bytes en un entero sin signo
    public static int readUInt10(byte[] bytearray,int offset){
        // Little-endian 10-bit value: the byte at offset plus the bottom two bits of the next byte
        // as bits 8-9, range 0..1023; e.g. {0xE8, 0x03} gives 1000.
        int data = (int)(bytearray[offset+1]& 0x03)<<8| (int)(bytearray[offset])& 0xFF;
        return data;
    }
    // metodo para convertir un array de bytes en un entero de 32 bits con signo
    public static int readInt32(byte[] bytearray,int offset){
        // Little-endian signed 32-bit value: the top byte is not masked, so its sign carries into
        // the result, while the lower three are masked to stop sign extension; {0xFF, 0xFF, 0xFF,
        // 0xFF} gives -1.
        int data = bytearray[offset+3]<<24 | (int)(bytearray[offset+2]& 0xFF)<<16|(int)(bytearray[offset+1]& 0xFF)<<8 | (int)(bytearray[offset])& 0xFF;
        return data;
    }
    // metodo para convertir un array de bytes en un entero sin signo
    public static int read24BitInt(byte[] bytearray,int offset){
        // Little-endian unsigned 24-bit value, 0..16777215.
        int data = (int)(bytearray[offset+2]& 0xFF)<<16|(int)(bytearray[offset+1]& 0xFF)<<8 | (int)(bytearray[offset])& 0xFF;
        return data;
    }
    // metodo para convertir un array de bytes en un entero sin signo
    public static int read30BitInt(byte[] bytearray,int offset){
        // Little-endian, keeping only the low six bits of the fourth byte, so the result is
        // 0..2^30 - 1 and never negative.
        int data =  (int)(bytearray[offset+3]& 0x3F)<<24|(int)(bytearray[offset+2]& 0xFF)<<16|(int)(bytearray[offset+1]& 0xFF)<<8 | (int)(bytearray[offset])& 0xFF;
        return data;
    }
    // metodo para convertir un array de bytes en un entero sin signo
    public static int readFlagBits(byte[] bytearray,int offset){
        // Upper seven bits of the byte, 0..127; e.g. 0x85 gives 66.
        int data = (int)(bytearray[offset]& 0xFE)>>1;
        return data;
    }
    // metodo para convertir un array de bytes en el bit menos significativo
    public static int readLowBit(byte[] bytearray,int offset){
        // Bit 0 of the byte; together with readFlagBits it splits one byte into a 7-bit value and
        // a 1-bit flag, as formatRecord uses them.
        int data = (int)(bytearray[offset])& 0x01;
        return data;
    }

    // ============================================================================================
    // ====================================== PARSERS =============================================
    // ============================================================================================


    // escribe la cabecera de la seccion segun el tipo de tabla
    public static void writeSectionHeader(byte tableType, File albaranSC, File albaranSE) {
        // tableType is a signed byte, so negative cases stand for bytes from 0x80 up: -122..-120
        // are 0x86..0x88, -89 is 0xA7, -86 is 0xAA, -64..-62 are 0xC0..0xC2; 122 and 123 are 0x7A
        // and 0x7B. Cases that call writeToBoth inside the switch emit a title line and then the
        // column line written after the switch.
        String header="";
        switch(tableType){
            case 122: header="\n* Lectura de curva de carga (lecturas absolutas)";
                ReportWriter.writeToBoth(albaranSC, albaranSE, header);
                header="FECHA;HORA;VactE;VactS;Vrea1;Vrea2;Vrea3;Vrea4";
                break;
            case 123: header="\n* Lectura de curva de carga (lecturas incrementales)";
                ReportWriter.writeToBoth(albaranSC, albaranSE, header);
                header="FECHA;HORA;VactE;VactS;Vrea1;Vrea2;Vrea3;Vrea4";
                break;
            case 7: header="\n* Lectura de curva de carga (lecturas incrementales) 15 minutarios";
                ReportWriter.writeToBoth(albaranSC, albaranSE, header);
                header="FECHA;HORA;VactE;VactS;Vrea1;Vrea2;Vrea3;Vrea4";
                break;
            case 15: header="\n* Lectura de curva de carga 15 minutarios NO disponible, recogemos datos horarios";

                break;
            case -86:header="\nFinal del documento\nGracias por usar Calidad de Suministro - SmartMeter Historics\n" +
                    "Un producto de Acme Utilities";
                break;
            // The closure cases write their title and then an empty string through the final call.
            case -122: header="\n* Lectura de Cierres";
                ReportWriter.writeToBoth(albaranSC, albaranSE, header);
                header="";
                break;
            case -121: header="\n* Lectura de Cierres";
                ReportWriter.writeToBoth(albaranSC, albaranSE, header);
                header="";
                break;
            case -120: header="\n* Lectura de Cierres";
                ReportWriter.writeToBoth(albaranSC, albaranSE, header);
                header="";
                break;
            case -89: header="* Peticion de incidencias cerradas de calidad de servicio";
                break;
            case 102: header="\n* Peticion de Eventos del punto de medida";
                break;
            case -64: header="* Lectura de la programacion de parametros de calidad de servicio";

                break;
            // 14 columns, matching writeMeasurements' 0xC1 line: readDate fills FECHA;HORA, then
            // 12 values follow.
            case -63: header="\n* Lectura de valores instantaneos";
                ReportWriter.writeToBoth(albaranSC, albaranSE, header);
                header="FECHA;HORA;P.Activa total KW;P.Reactiva total KVAr;Factor Potencia total;P.Activa fase 1 KW;P.Reactiva fase 1 KVAr;Factor Potencia fase 1;P.Activa fase 2 KW;P.Reactiva fase 2 KVAr;Factor Potencia fase 2;P.Activa fase 3 KW;P.Reactiva fase 3 KVAr;Factor Potencia fase 3";
                break;
            // 8 columns, matching writeMeasurements' other layout: date and time, then six values.
            case -62: header="FECHA;HORA;Intensidad fase 1;Tension fase 1;Intensidad fase 2;Tension fase 2;Intensidad fase 3;Tension fase 3";
                break;
            // Unknown types still produce a line, with this text.
            default: header="Faltan datos para generar la cabecera";
                break;
        }
        // Every case reaches this call, so each call writes at least one line.
        ReportWriter.writeToBoth(albaranSC, albaranSE, header);
    }
    // dicodifica la trama del equipo si se trata de un resumen de datos; devuelve la fecha leida
    public static String writeSummaryHeader(byte[] data, File albaranSC, File albaranSE) {
        // Line is date;time followed by six signed little-endian 32-bit values at 14, 20, 26, 32,
        // 38 and 44 (a 6-byte stride, the bytes in between unread). The date comes from offset 61,
        // so data needs at least 66 bytes, and the same date string is returned to the caller.
        String temp ="";

        // handle hora
        String date = readDate(data,61);
        String result = date +";";
        temp =readInt32(data,14)+";";
        result+=temp;
        result +=readInt32(data,20)+";";
        result +=readInt32(data,26)+";";
        result +=readInt32(data,32)+";";
        result +=readInt32(data,38)+";";
        result +=readInt32(data,44);
        ReportWriter.writeToBoth(albaranSC, albaranSE, result);
        return date;
    }
    // dicodifica la trama del equipo si se trata de un resumen de datos
    public static String writeTariffSummary(byte[] data, File albaranSC, File albaranSE) {
        String temp ="";
        // Byte 13 selects the label: 0x14 gives Totales;0, any other value v gives Tarifa ; and v
        // - 0x14, e.g. 0x17 gives Tarifa ;3.
        String result = (data[13]!=(byte)0x14) ? "Tarifa ;"+(data[13]-0x14):"Totales;0";
        result +=";";

        // handle hora
        String ahora = readDate(data,66);
        result +=ahora +";";
        result +=readDate(data,71) +";";
        temp =readInt32(data,14)+";";
        result +=temp;
        result +=readInt32(data,18)+";";
        result +=0+";";
        result +=readInt32(data,23)+";";
        result +=readInt32(data,27)+";";
        result +=0+";";
        result +=readInt32(data,32)+";";
        result +=readInt32(data,36)+";";
        result +=0+";";
        result +=readInt32(data,51)+";";
        result +=readDate(data,55) +";";
        result +=0+";";
        result +=readInt32(data,61)+";";
        result +=0;
        ReportWriter.writeToBoth(albaranSC, albaranSE, result);
        return ahora;
    }
    // escribe los registros de la trama, de 9 bytes cada uno
    public static void writeDailyRecords(byte[] data, File albaranSC, File albaranSE) {
        StringBuilder result = new StringBuilder();
        // Byte 12 must be 0x34; otherwise a single no hay datos line is written.
        if(data[12]!=(byte)0x34){
            result.append("no hay datos");
        }else{
            int position=12+1;
            // The end bound is byte 2 read unsigned plus 3. Records of 9 bytes start at 13 and,
            // since this is a do-while, one is formatted even when the bound is already passed;
            // e.g. byte 2 = 28 gives bound 31, so records at 13 and 22 are written and the loop
            // stops at 31.
            int length=readUnsignedByte(data,2)+3;
            do{
                result.append(formatRecord(data, position));
                position+=9;
            }while(position<length);
        }
        ReportWriter.writeToBoth(albaranSC, albaranSE, result.toString());
    }
    // escribe los valores medidos de la trama
    public static void writeMeasurements(byte[] data, File albaranSC, File albaranSE) {
        StringBuilder result = new StringBuilder();
        double dtots=0;
        // tipo picks the layout: 3 when byte 13 is 0xC1, 4 for any other value; it also moves the
        // date from offset 46 to 61.
        int tipo = 4;
        if(data[13]==(byte)0xC1){
            tipo = 3;// valores instantaneos
        }

        // handle hora
        result.append(readDate(data, (tipo == 3) ? 61 : 46));
        // bytesread trails the field by one, so each read is at bytesread + 1, and it then
        // advances by that field's width.
        int bytesread=13;
        if(tipo == 3){
            // Four groups of 24-bit, 24-bit and 10-bit values, at 14, 17, 20 / 22, 25, 28 / 30,
            // 33, 36 / 38, 41, 44. Each 10-bit value is divided by 1000, so raw 1000 prints as
            // 1.0, and the last one has no trailing separator.
            result.append(";"+read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            result.append(read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            dtots=(double)(readUInt10(data,bytesread+1))/1000;
            result.append(String.valueOf(dtots)+";");
            bytesread+=2;
            result.append(read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            result.append(read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            dtots=(double)(readUInt10(data,bytesread+1))/1000;
            result.append(String.valueOf(dtots)+";");
            bytesread+=2;
            result.append(read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            result.append(read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            dtots=(double)(readUInt10(data,bytesread+1))/1000;
            result.append(String.valueOf(dtots)+";");
            bytesread+=2;
            result.append(read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            result.append(read24BitInt(data,bytesread+1)+";");
            bytesread+=3;
            dtots=(double)(readUInt10(data,bytesread+1))/1000;
            result.append(String.valueOf(dtots));
        }else{
            // Six values alternating 24-bit and 30-bit at 14, 17, 21, 24, 28 and 31, each divided
            // by 10, so raw 2305 prints as 230.5.
            result.append(";"+String.valueOf((double)read24BitInt(data,bytesread+1)/(double)10)+";");
            bytesread+=3;
            result.append(String.valueOf((double)read30BitInt(data,bytesread+1)/(double)10)+";");
            bytesread+=4;
            result.append(String.valueOf((double)read24BitInt(data,bytesread+1)/(double)10)+";");
            bytesread+=3;
            result.append(String.valueOf((double)read30BitInt(data,bytesread+1)/(double)10)+";");
            bytesread+=4;
            result.append(String.valueOf((double)read24BitInt(data,bytesread+1)/(double)10)+";");
            bytesread+=3;
            result.append(String.valueOf((double)read30BitInt(data,bytesread+1)/(double)10));

        }
        ReportWriter.writeToBoth(albaranSC, albaranSE, result.toString());
    }
    // escribe el numero de serie del equipo
    public static void writeSerialNumber(byte[] data, File albaranSC, File albaranSE){
        String key = "Indentificacion de equipo (No Serie) :;";
        // The serial number is the signed little-endian 32-bit value at 15.
        String value = String.valueOf(readInt32(data,15));

        ReportWriter.writeToBoth(albaranSC, albaranSE,"* Informacion general\n"+key+value);
    }
    // escribe el parametro de calidad de servicio indicado en el byte 13 de la trama
    public static void writeQualityParameter(byte[] data, File albaranSC, File albaranSE){
        StringBuilder result = new StringBuilder();

        // Selector 0xC0 reads a 24-bit value at 14; 0xC1 to 0xC5 read the single unsigned byte at
        // 14. These are the same values buildRequest sends as the last byte for 0xA4 to 0xA7, 0xAA
        // and 0xAB. Any other selector leaves result empty, and the empty string is still written.
        switch(data[13]){
            case (byte)0xC0:
                result.append("Valor nominal de tension (V) :;");
                result.append(String.valueOf(read24BitInt(data,14)));
                break;
            case (byte)0xC1:
                result.append("Consigna superior de tension (%) :;");
                result.append(String.valueOf(readUnsignedByte(data,14)));
                break;
            case (byte)0xC2:
                result.append("Consigna inferior de tension (%) :;");
                result.append(String.valueOf(readUnsignedByte(data,14)));
                break;
            case (byte)0xC3:
                result.append("Umbral de serparacion entre tension baja y falta de tension (%) :;");
                result.append(String.valueOf(readUnsignedByte(data,14)));
                break;
            case (byte)0xC4:
                result.append("Duracion minima de falta de tension (min) :;");
                result.append(String.valueOf(readUnsignedByte(data,14)));
                break;
            case (byte)0xC5:
                result.append("Duracion minima de tension fuera limites (min) :;");
                result.append(String.valueOf(readUnsignedByte(data,14)));
                break;
            default:
                break;
        }
        ReportWriter.writeToBoth(albaranSC, albaranSE, result.toString());
    }
    // escribe las incidencias de la trama
    public static void writeEvents(byte[] data, File albaranSC, File albaranSE){
        StringBuilder result = new StringBuilder();

        // position and length are declared in the 0xC1 case and only assigned in 0xC0; this
        // compiles because a switch body is one scope, so the declarations must stay in the first
        // case or move above the switch.
        switch(data[13]){
            case (byte)0xC1: // instantaneous incidents (maximum and minimums)
                int position = 12 +2;
                int length = readUnsignedByte(data,2)+3;
                // 15-byte records (phase byte plus two 7-byte times) from offset 14, bounded by
                // byte 2 + 3 as in writeDailyRecords; the do-while reads at least one.
                do{
                    result.append(formatIncidentShort(data, position));
                    position+=15;
                }while(position<length);
                break;
            case (byte)0xC0: // calculated incidents
                position = 12 +2;
                length = readUnsignedByte(data,2)+3;
                do{
                    // 16-byte records: kind byte, phase byte and two 7-byte times.
                    result.append(formatIncident(data, position));
                    position+=16;
                }while(position<length);
                break;
        }
        // Selectors other than 0xC0 and 0xC1 write an empty string.
        ReportWriter.writeToBoth(albaranSC, albaranSE, result.toString());
    }
    // formatea un registro de la trama
    public static String formatRecord(byte[] data, int position){
        String record = "";
        String text = "";
        // 9-byte record: an unsigned byte, a byte split into its upper seven bits and its low bit,
        // then the 7-byte time read by readTime. Each record ends with ; and a newline, so the
        // records writeDailyRecords appends form one line each.
        text = String.valueOf(readUnsignedByte(data,position))+";";
        record += text;
        text = String.valueOf(readFlagBits(data,position+1))+";";
        record += text;
        text = String.valueOf(readLowBit(data,position+1))+";";
        record += text;
        text = readTime(data,position+2)+";";
        record += text;
        record +="\n";
        return record;
    }
    // dicodifica la trama del equipo si manda informacion breve de incidencias
    public static String formatIncidentShort(byte[] data, int position){
        String record = "";
        String tipo = "";
        // Phase codes 1 to 4 and 9 get labels; any other code gives Indeterminada.
        switch (readUnsignedByte(data,position)) {
            case 0x01:
                tipo ="Fase 1;";
                break;
            case 0x02:
                tipo ="Fase 2;";
                break;
            case 0x03:
                tipo ="Fase 3;";
                break;
            case 0x04:
                tipo ="Fallan las 3 fases;";
                break;
            case 0x09:
                tipo ="Equipo monofasico;";
                break;
            default:
                tipo ="Indeterminada;";
                break;
        }
        record += tipo;
        // The two 7-byte times follow the phase byte, at +1 and +8.
        record += readTime(data, position + 1) + ";";
        record += readTime(data, position + 8) + "\n";

        return record;
    }
    // dicodifica la trama del equipo si manda informacion larga de incidencias
    public static String formatIncident(byte[] data, int position){
        String record = "";
        String tipo = "";

        record ="Tipo de incidencia :;";
        // Kind byte 1 or 2 gets a label, others Indeterminada; tipo is then reused for the phase
        // label.
        switch (readUnsignedByte(data,position)) {
            case 0x01:
                tipo ="Tension por encima del limite superior;";
                break;
            case 0x02:
                tipo ="Tension por debajo del limite inferior;";
                break;
            default:
                tipo ="Indeterminada;";
                break;
        }
        record+=tipo;
        record +="Fase afectada :;";
        switch (readUnsignedByte(data,position+1)) {
            case 0x01:
                tipo ="Fase 1;";
                break;
            case 0x02:
                tipo ="Fase 2;";
                break;
            case 0x03:
                tipo ="Fase 3;";
                break;
            case 0x04:
                tipo ="Fallan las 3 fases;";
                break;
            case 0x09:
                tipo ="Equipo monofasico;";
                break;
            default:
                tipo ="Indeterminada;";
                break;
        }
        record += tipo;
        // The two 7-byte times follow the kind and phase bytes, at +2 and +9.
        record += readTime(data,position+2)+";";
        record += readTime(data,position+9)+"\n";

        return record;
    }

    // ============================================================================================
    // ================================= BYTES FUNCTIONS ==========================================
    // ============================================================================================

    // encapsula el array de bytes en una estructura de dialogo con el equipo
    public byte[] buildFrame(byte[] data){
        // Short frame: 0x10, data, 2-byte little-endian address, checksum, 0x16. computeChecksum
        // sums only indexes 1..3 for frames starting with 0x10, so data is expected to be one byte
        // for the checksum to cover it and the address; e.g. data {0x40} with address 1 gives 10
        // 40 01 00 41 16.
        byte[] SE = {0x10};
        byte[] SF = {0x16};
        byte[] buffer = concat(SE, data, intToBytes(Integer.parseInt(deviceAddress),2));
        buffer = concat(buffer, computeChecksum(buffer), SF);
        return buffer;
    }
    // encapsula el array de bytes en una estructura de peticion de informacion
    public byte[] buildRequest(byte[] data, boolean bVersion){
        // Long frame: 0x68, L, L, 0x68, control byte, 2-byte address, command and fields,
        // checksum, 0x16. computeChecksum sums the L bytes from index 4, so L must equal the count
        // from the control byte up to the checksum.
        byte[] sLongframe = {0x68}; // inicio secuencia tramas largas
        byte[] sSC = {0x16}; // final de trama
        byte[] sVersion = new byte[1]; // caracter de control
        byte[] sComand;
        byte[] sDescFrame;
        byte[] sComm;

        // con bVersion se pone la S en minuscula, si no en mayuscula
        if(bVersion){
            sVersion[0] = 0x73;
        }else
            sVersion[0] = 0x53;

        // data[0] selects the layout. In most cases data itself follows the address, while the
        // 0xC1/0xC2, 0x86..0x88 and 0xA4..0xAB cases send a fixed command byte and put data[0] or
        // a selector value among the fields; 0x70 appends nothing after the address but the dates.
        switch(data[0]){
            case (byte)0xB7:
                sDescFrame= new byte[]{0x0D}; // tamaño de la trama
                // With one data byte, L = 0x0D counts control 1 + address 2 + data 1 + five fixed
                // bytes + 4 password bytes = 13.
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2), data), new byte[]{0x01, 0x06, (byte)Integer.parseInt(channelId), 0x00, 0x00}, intToBytes(Integer.parseInt(password),4)}); // orden
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xBB:
                sDescFrame= new byte[]{0x09}; // tamaño de la trama
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2), data), new byte[]{0x00, 0x06, 0x01, 0x00, 0x00}}); // orden
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case 0x64:
                sDescFrame= new byte[]{0x09}; // tamaño de la trama
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2), data), new byte[]{0x00, 0x05, 0x01, 0x00, 0x00}}); // orden
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case 0x66: // peticion con fechas de inicio y fin
                sDescFrame= new byte[]{0x13}; // tamaño de la trama
                // L = 0x13: 1 + 2 + 1 + five fixed bytes + two 5-byte dates = 19 with one data
                // byte; startTime and endTime must be set.
                sComand = concat(concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2), data), new byte[]{0x00, 0x06, (byte)Integer.parseInt(channelId), 0x00, 0x34}, encodeDateTime(startTime), encodeDateTime(endTime));
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case 0x70: // peticion con fechas de inicio y fin, sin orden
                sDescFrame= new byte[]{0x15}; // tamaño de la trama
                sComand = concat(concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2)), new byte[]{}, encodeDateTime(startTime), encodeDateTime(endTime));
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xC1:
            case (byte)0xC2:
                sComm= new byte[]{(byte)0xA2}; // orden
                sDescFrame= new byte[]{0x0A}; // tamaño de la trama
                // The selector data[0] (0xC1 or 0xC2) is sent as the last field under command
                // 0xA2.
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2), sComm), {0x01, 0x05, (byte)Integer.parseInt(channelId), 0, 0, data[0]}});
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case 0x7A:
            case 0x7B: // peticion con fechas de inicio y fin
                sDescFrame= new byte[]{0x15}; // tamaño de la trama
                sComand = concat(concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2), data), new byte[]{}, encodeDateTime(startTime), encodeDateTime(endTime));
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0x86:
            case (byte)0x87:
            case (byte)0x88: // peticion con fechas de inicio y fin
                sDescFrame= new byte[]{0x13}; // tamaño de la trama
                sComm= new byte[]{(byte)0x86}; // orden
                // data[0] (0x86, 0x87 or 0x88) goes into the fixed fields, while the command byte
                // is 0x86 in all three cases.
                sComand = concat(concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress), 2), sComm), new byte[]{0x01, 0x06, 0x01, 0, data[0]}, encodeDateTime(startTime), encodeDateTime(endTime));
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xA4:
                sComm= new byte[]{(byte)0xA4}; // orden
                sDescFrame= new byte[]{0x0A}; // tamaño de la trama
                // 0xA4 to 0xA7, 0xAA and 0xAB all send command 0xA4 and differ only in the last
                // byte, 0xC0 to 0xC5 in that order.
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress),2), sComm), new byte[]{0x01, 0x05, (byte)Integer.parseInt(channelId), 0x00, 0x00, (byte)0xC0}});
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xA5:
                sComm= new byte[]{(byte)0xA4}; // orden
                sDescFrame= new byte[]{0x0A}; // tamaño de la trama
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress),2), sComm), new byte[]{0x01, 0x05, (byte)Integer.parseInt(channelId), 0x00, 0x00, (byte)0xC1}});
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xA6:
                sComm= new byte[]{(byte)0xA4}; // orden
                sDescFrame= new byte[]{0x0A}; // tamaño de la trama
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress),2), sComm), new byte[]{0x01, 0x05, (byte)Integer.parseInt(channelId), 0x00, 0x00, (byte)0xC2}});
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xA7:
                sComm= new byte[]{(byte)0xA4}; // orden
                sDescFrame= new byte[]{0x0A}; // tamaño de la trama
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress),2), sComm), new byte[]{0x01, 0x05, (byte)Integer.parseInt(channelId), 0x00, 0x00, (byte)0xC3}});
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xA8:
            case (byte)0xA9: // peticion con fechas de inicio y fin
                sComm= new byte[]{(byte)0xA7}; // orden
                sDescFrame= new byte[]{0x14}; // tamaño de la trama
                // L = 0x14: 1 + 2 + 1 + six fixed bytes + two 5-byte dates = 20.
                sComand = concat(concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress),2), sComm),
                        new byte[]{0x01, 0x06, (byte)Integer.parseInt(channelId), 0x00, 0x00, data[0]},
                        encodeDateTime(startTime),
                        encodeDateTime(endTime));
                sComand = concat(sComand, computeChecksum(sComand), sSC);
                break;
            case (byte)0xAA:
                sComm= new byte[]{(byte)0xA4}; // orden
                sDescFrame= new byte[]{0x0A}; // tamaño de la trama
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress),2), sComm), new byte[]{0x01, 0x05, (byte)Integer.parseInt(channelId), 0x00, 0x00, (byte)0xC4}});
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            case (byte)0xAB:
                sComm= new byte[]{(byte)0xA4}; // orden
                sDescFrame= new byte[]{0x0A}; // tamaño de la trama
                sComand = concat( new byte[][]{concat(sLongframe, sDescFrame, sDescFrame, sLongframe, sVersion, intToBytes(Integer.parseInt(deviceAddress),2), sComm), new byte[]{0x01, 0x05, (byte)Integer.parseInt(channelId), 0x00, 0x00, (byte)0xC5}});
                sComand = concat( new byte[][]{sComand, computeChecksum(sComand), sSC}); // add packet checksums
                break;
            default:
                // Unknown selectors return null, which callers must handle before sending.
                sComand = null;break;
        }
        return sComand; // devuelvo la trama creada
    }

    // calcula el checksum de una trama
    public byte[] computeChecksum(byte[] buffer) {
        // Sums signed bytes, but only the low 8 bits of the sum are kept, so the result equals the
        // unsigned byte sum modulo 256; for a negative sum, % then & 0xFF still yields the
        // two's-complement byte. Example: 0x73, 0x01, 0x00, 0xB7 add up to 43 signed (115 + 1 + 0
        // - 73) and 299 unsigned, both giving 0x2B.
        int sum = 0;
        int start = 1;
        int size = 3;
        byte[] checksum = new byte[1];
        // Frames not starting with 0x10 are treated as long: the range becomes indexes 4..3 + L,
        // with L read from index 2; short frames use 1..3.
        if(buffer[0]!=0x10) {
            size = 3 + readUnsignedByte(buffer, 2);
            start = 4;
        }
        for(int i = start; i <= size; i++) {
            sum += buffer[i];
        }
        checksum[0] = (byte) ((sum % 256) & 0xFF);
        return checksum;
    }
    // comprueba si un array de bytes es una trama valida (corta o larga)
    public boolean isValidFrame(byte[] data) {
        boolean valid = false;
        // The short-frame check reads data[5], so data needs at least 6 bytes; the checksum sits
        // at index 4.
        if(data[0]==0x10 && data[5]==0x16){
            byte[] isvalid =computeChecksum(data);
            valid= (data[4]==isvalid[0]);
        }
        // Long frame: both 0x68 markers, end byte at 5 + L and checksum at 4 + L, with L read from
        // index 1, so the array must reach index 5 + L. A frame matching neither shape is reported
        // invalid.
        if(data[0]==0x68 && data[3]==0x68 && data[5+ readUnsignedByte(data,1)]==0x16){
            byte[] isvalid =computeChecksum(data);
            valid= (data[4+ readUnsignedByte(data,1)]==isvalid[0]);
        }

        return valid;
    }

    /**
     * cargo los parametros de configuracion
     */
    public static void loadSettings(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Values are stored as the strings true and false. bInstant defaults to true (anything but
        // false, including a missing key), while the other three default to false (only true turns
        // them on).
        String value = prefs.getString("bInstant", null);
        if(Objects.equals(value, new String("false")))
            instantMode = false;
        else
            instantMode = true;

        value = prefs.getString("bDebug", null);
        if(Objects.equals(value, new String("true")))
            debugMode = true;
        else
            debugMode = false;

        value = prefs.getString("bEventos", null);
        if(Objects.equals(value, new String("true")))
            eventsEnabled = true;
        else
            eventsEnabled = false;

        value = prefs.getString("running", null);
        if(Objects.equals(value, new String("true")))
            running = true;
        else
            running = false;
    }

    /**
     *  guardo los datos de configuracion
     */
    public static void saveSettings(Context context) {
        // Writes the four flags that loadSettings reads, each through its own editor and
        // asynchronous apply().
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(instantMode) prefs.edit().putString("bInstant", "true").apply();
        else            prefs.edit().putString("bInstant", "false").apply();

        if(debugMode)   prefs.edit().putString("bDebug", "true").apply();
        else            prefs.edit().putString("bDebug", "false").apply();

        if(running)     prefs.edit().putString("running", "true").apply();
        else            prefs.edit().putString("running", "false").apply();

        if(eventsEnabled) prefs.edit().putString("bEventos", "true").apply();
        else            prefs.edit().putString("bEventos", "false").apply();
    }

}
