package prj.iyinghun.platform.sdk.common;

import java.nio.charset.StandardCharsets;

/**
 * RC4 stream cipher, used by the account bind protocol.
 */
public class RC4 {

    /**
     * Decrypts data with the UTF-8 bytes of key and returns the plain bytes read as UTF-8.
     */
    public static String decry_RC4(byte[] data, String key) {
        byte[] result = RC4Base(data, key.getBytes(StandardCharsets.UTF_8));
        return new String(result, StandardCharsets.UTF_8);
    }

    /**
     * RC4 is symmetric: the same key stream XORed in both directions.
     */
    private static byte[] RC4Base(byte[] input, byte[] key) {
        // Key-scheduling algorithm
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int tmp = s[i];
            s[i] = s[j];
            s[j] = tmp;
        }

        // Pseudo-random generation, XORed with the input
        byte[] output = new byte[input.length];
        int x = 0;
        int y = 0;
        for (int k = 0; k < input.length; k++) {
            x = (x + 1) & 0xff;
            y = (y + s[x]) & 0xff;
            int tmp = s[x];
            s[x] = s[y];
            s[y] = tmp;
            output[k] = (byte) (input[k] ^ s[(s[x] + s[y]) & 0xff]);
        }
        return output;
    }
}
