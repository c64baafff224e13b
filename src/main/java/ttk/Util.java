/*
 * Byte-order and number-to-text helpers for building TLV values, plus random sources for request
 * identifiers.
 */
package ttk;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class Util {
    private static Random rand = new Random();

    public static byte[] makeLsbDword(int value) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        // Reversing the bytes and then writing big-endian puts the least significant byte first,
        // so 0x11223344 becomes 44 33 22 11; the order set afterwards leaves the array unchanged.
        bb.putInt((Integer.reverseBytes(value)));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.array();
    }

    public static byte[] makeLsbWord(short value) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort((Short.reverseBytes(value)));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.array();
    }


    public static String intToString(int num, int digits) {
        String output = String.valueOf(num);
        while (output.length() < digits)
            output = "0" + output;

        return output;

    }

    /**
     * Treats num as unsigned, so -1 prints as 4294967295; longer results are not cut.
     */
    public static String intToUnsignedString(int num, int digits) {
        String output = Integer.toUnsignedString(num);
        while (output.length() < digits)
            output = "0" + output;
        return output;
    }

    public static int generateNegativeDWORD() {
        // Setting the top bit makes the result always negative as a signed int.
        return rand.nextInt() | 0x80000000;
    }

    public static int generateDWORD() {
        return rand.nextInt();
    }


}
