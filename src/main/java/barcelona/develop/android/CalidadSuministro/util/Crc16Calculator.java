package barcelona.develop.android.CalidadSuministro.util;

/**
 * CRC-16 with polynomial 0x1021, initial value 0xFFFF, most significant bit first, no reflection
 * and no final XOR (CRC-16/CCITT-FALSE: "123456789" gives 0x29B1).
 */
public class Crc16Calculator {

    private int crc = 0xFFFF;

    // adds len bytes of buf, from off, to the checksum
    public void update(byte[] buf, int off, int len) {
        for (int i = off; i < off + len; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc = crc << 1;
                }
            }
            crc &= 0xFFFF;
        }
    }

    // the checksum of the bytes added so far, 0 to 0xFFFF
    public long getValue() {
        return crc;
    }
}
