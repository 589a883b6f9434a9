package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class BinaryIo {

    /**
     * Returns next 32-bit integer value from passed array
     *
     * @param buf    array of bytes
     * @param offset position to read value from
     * @return next 32-bit integer
     */
    public static final int readInt(byte[] buf, int offset) {
        // Big-endian: bytes 01 02 03 04 give 0x01020304. The mask stops sign extension of each
        // byte.
        return ((0xff & buf[offset]) << 24) | ((0xff & buf[offset + 1]) << 16)
                | ((0xff & buf[offset + 2]) << 8) | (0xff & buf[offset + 3]);
    }

    /**
     * Returns next 16-bit integer value from passed array
     *
     * @param buf    array of bytes
     * @param offset position to read value from
     * @return next 16-bit integer
     */
    public static final short readShort(byte[] buf, int offset) {
        // The cast keeps the sign, so 0xFF 0xFF reads as -1. Callers mask with 0xFFFF for unsigned
        // use.
        return (short) (((0xff & buf[offset]) << 8) | (0xff & buf[offset + 1]));
    }

    /**
     * Writes passed 16-bit integer value to the passed array at the passed
     * position
     *
     * @param buf    array of bytes
     * @param offset position to write value to
     * @param value  integer to write
     */
    public static final void writeShort(byte[] buf, int offset, int value) {
        // Only the low 16 bits are written, big-endian.
        buf[offset] = (byte) ((value & 0xFF00) >> 8);
        buf[offset + 1] = (byte) (0xFF & value);
    }

    /**
     * Returns array of byte representation of the passed string serialized
     * with <code>DataOutputStream.writeUTF()</code>
     *
     * @param aString
     * @return array of bytes that represent the passed string
     */
    private static final byte[] toUtfBytes(String aString) {
        byte[] result = null;

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boas);
        try {
            // writeUTF prepends a 2-byte length, so "ab" yields 4 bytes. Strings over 65535
            // encoded bytes throw, which leaves result null.
            dos.writeUTF(aString);
            result = boas.toByteArray();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Writes the passed string representation with method(compatible with
     * <code>DataInputStream.readUTF()</code>) to the passed array starting
     * with the passed index
     *
     * @param aString
     * @param where   - array of bytes to serialize to
     * @param offset  - where to serialize
     * @return number of written bytes to the where array
     */
    public static int writeUtf(String aString, byte[] where, int offset) {
        byte[] result = toUtfBytes(aString);

        if (result == null)
            return 0;

        // The caller must leave room for length + 2 bytes; a short array throws here.
        System.arraycopy(result, 0, where, offset, result.length);

        return result.length;
    }

    /**
     * Returns String representation of passed array of bytes serialized
     * with <code>DataOutputStream.writeUTF()</code>
     *
     * @param bytes
     * @return
     */
    private static String fromUtfBytes(byte[] bytes) {
        String result = "";

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bais);
        try {
            result = dis.readUTF();
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Reads next string from the passed array
     *
     * @param where  array of bytes
     * @param offset start position
     * @param length number of elements to convert
     * @return next string from the passed array
     */
    public static String readUtf(byte[] where, int offset, int length) {
        // length must cover the 2-byte prefix plus the encoded text. Bad bounds give "" instead of
        // an exception.
        if (where == null || offset < 0 || length < 0 || length > where.length - offset)
            return "";
        byte[] source = new byte[length];
        for (int i = 0; i < length; i++)
            source[i] = where[offset + i];
        return fromUtfBytes(source);
    }

}
