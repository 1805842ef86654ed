package barcelona.develop.android.CalidadSuministro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Byte helpers for the frames: nibbles, hex dumps for the debug log, and the debug file cipher.
 */
public class ByteNibbles {

    // upper four bits of a byte, 0 to 15
    public static byte highNibble(byte value) {
        return (byte) ((value >> 4) & 0x0F);
    }

    // lower four bits of a byte, 0 to 15
    public static byte lowNibble(byte value) {
        return (byte) (value & 0x0F);
    }

    // two upper-case hex digits a byte, separated by single spaces: {0x21, 0x0A} gives "21 0A"
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                result.append(' ');
            }
            result.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return result.toString();
    }

    // runs the input file through AES (ECB, PKCS5 padding) with the key's bytes in the given
    // Cipher mode and writes the result to the output file
    public static void archiveFiles(int mode, String key, File in, File out) throws IOException {
        if (in == null || out == null) {
            throw new IOException("no file to archive");
        }
        try (InputStream input = new FileInputStream(in); OutputStream output = new FileOutputStream(out)) {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                byte[] part = cipher.update(buffer, 0, read);
                if (part != null) {
                    output.write(part);
                }
            }
            output.write(cipher.doFinal());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
