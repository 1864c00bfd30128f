package com.evvivan.basedesignerforcoc.util;

import android.util.Base64;

/**
 * Recovers the key text for the Dropbox client. getApiKey runs decrypt twice, and each pass
 * Base64-decodes its input and XORs it with a repeating key string. The first pass's output must
 * itself be Base64 text for the second pass.
 */
public class KeyDecoder {
    private String encodedKey = "fSs/XHcaDFUuO3hbJhwODhRFBA4HCAUycVskAFsNPB1rCh9IOT5ORSI0a1IUUw0jL3gZNWcMOHh8KGNjewYXfCwvZEQ3NmscNnt1F0RxPgZgaBoUdScgFAFn";

    private byte[] decodeBase64(String str) {
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * The output has the same length as a, and b cycles through it. For example, with five bytes
     * in a and two in b, the XOR uses b[0], b[1], b[0], b[1], b[0].
     */
    private byte[] xorBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ b[i % b.length]);
        }
        return out;
    }

    /**
     * Adds 3 to each character, so 'A' becomes 'D'.
     */
    private String shiftedKeyPartOne() {
        String shifting = "7gT&9jK";
        StringBuilder shiftedShiftingStr = new StringBuilder();
        for (int i = 0; i < shifting.length(); i++) {
            shiftedShiftingStr.append((char) (shifting.charAt(i) + 3));
        }
        return shiftedShiftingStr.toString();
    }

    /**
     * Subtracts 5 from each character, so 'F' becomes 'A'.
     */
    private String shiftedKeyPartTwo() {
        String shifting = "aP#bg0d$HHd";
        StringBuilder shiftedShiftingStr = new StringBuilder();
        for (int i = 0; i < shifting.length(); i++) {
            shiftedShiftingStr.append((char) (shifting.charAt(i) - 5));
        }
        return shiftedShiftingStr.toString();
    }

    public String getApiKey() {
        String decodedKey = decrypt(this.encodedKey, this.shiftedKeyPartOne());
        String originalKey = decrypt(decodedKey, this.shiftedKeyPartTwo());
        return originalKey;
    }

    public String decrypt(String encoded, String shiftedStr) {
        byte[] decodedBytes = decodeBase64(encoded);
        // getBytes and new String both use the platform default charset.
        byte[] shiftedBytes = shiftedStr.getBytes();
        byte[] keyBytes = xorBytes(decodedBytes, shiftedBytes);

        String originalKey = new String(keyBytes);
        return originalKey;

    }
}
