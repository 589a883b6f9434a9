package unnamed;

/**
 *<B> Base64 coding of the packets that the HTTP mode sends and receives as
 *    text.</B>
 */
public final class PacketCodec {

    /**
     *<B> the 64 symbols, in the order of their values.</B>
     */
    private static final String ALPHABET=
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";


    /**
     *<B> encodes the first length bytes of data; the last group is padded
     *    with '='.</B>
     */
    public static char[] encode(byte[] data, int length) {
        // Every started group of three bytes gives four symbols; for example, 4 bytes give (4 + 2)
        // / 3 * 4 = 8 symbols.
        char i_out[]= new char[(length + 2) / 3 * 4];
        int i_pos= 0;

        for (int n= 0; n < length; n+= 3) {
            // Bytes missing from the last group count as zero bits.
            int i_bits= (data[n] & 0xFF) << 16;
            if (n + 1 < length) {
                i_bits|= (data[n + 1] & 0xFF) << 8;
            }
            if (n + 2 < length) {
                i_bits|= data[n + 2] & 0xFF;
            }

            i_out[i_pos++]= ALPHABET.charAt((i_bits >> 18) & 63);
            i_out[i_pos++]= ALPHABET.charAt((i_bits >> 12) & 63);
            // One leftover byte ends in two '=' signs, and two leftover bytes end in one.
            i_out[i_pos++]= (n + 1 < length ?
                                ALPHABET.charAt((i_bits >> 6) & 63) : '=');
            i_out[i_pos++]= (n + 2 < length ?
                                ALPHABET.charAt(i_bits & 63) : '=');
        }
        return i_out;
    }


    /**
     *<B> encodes the whole array.</B>
     */
    public static char[] encodeAll(byte[] data) {
        return encode(data, data.length);
    }


    /**
     *<B> decodes the text into out and returns the number of bytes; symbols
     *    outside the alphabet, such as line breaks and the padding, are
     *    skipped.</B>
     */
    public static int decode(String text, byte[] out) {
        int i_length= 0;
        int i_bits= 0;
        int i_count= 0;

        for (int n= 0; n < text.length(); n++) {
            // The out array must hold three bytes for every four symbols, or writing past its end
            // throws.
            int i_value= ALPHABET.indexOf(text.charAt(n));
            if (i_value < 0) {
                continue;
            }

            i_bits= (i_bits << 6) | i_value;
            i_count++;
            if (i_count >= 2) {
                //every symbol after the first of a group completes one byte
                out[i_length++]= (byte) (i_bits >> (2 * (4 - i_count)));
            }
            if (i_count == 4) {
                i_count= 0;
                i_bits= 0;
            }
        }
        return i_length;
    }
}
