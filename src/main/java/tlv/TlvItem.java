/*
 * Represents one tag-length-value element and converts between it and its byte form. Parsing walks
 * a byte buffer, decodes each tag ID and BER-style length, copies the value and maps the ID to a
 * Tag constant. Writing emits the tag bytes, the length bytes and the value, in that order. The
 * tag's data type decides both how a String value is encoded and how getValueString renders the
 * stored bytes.
 */
package tlv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

/**
 * Элемент ТЛВ структуры
 */
public class TlvItem {
    private Tag tag;
    /**
     * Taken from the value's size by the two shorter constructors; the three-argument form takes
     * it as given. getLengthBytes encodes this field, not value.length.
     */
    private int length;
    private byte[] value;

    public TlvItem(Tag tag, int length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    public TlvItem(Tag tag, byte[] value) {
        this.tag = tag;
        this.length = value.length;
        this.value = value;
    }

    public TlvItem(Tag tag, String value){
        this.tag = tag;
        // Tags typed StringCp866 are encoded in code page 866 and all others in cp1251; the length
        // becomes the encoded byte count.
        this.value = value.getBytes(Charset.forName(tag.getDataType() == TagDataType.StringCp866 ? "cp866" : "cp1251"));
        this.length = this.value.length;
    }

    public Tag getTag() {
        return tag;
    }

    public int getLength() {
        return length;
    }

    public byte[] getValue() {
        return value;
    }

    private byte[] getTagBytes(){
        int nTagBytes;
        // Uses the fewest big-endian bytes that hold the tag number, dropping leading zero bytes:
        // 0x5F02 gives {0x5F, 0x02}, 0xD1 gives {0xD1} and 0x0001 gives {0x01}.
        if (this.tag.getTag() > 0xFFFFFF)
            nTagBytes = 4;
        else if (this.tag.getTag() > 0xFFFF)
            nTagBytes = 3;
        else if (this.tag.getTag() > 0xFF)
            nTagBytes = 2;
        else
            nTagBytes = 1;

        byte[] result = new byte[nTagBytes];

        for (int i=0; i< result.length; i++){
            result[i] = (byte) ((this.tag.getTag() >> (8*(nTagBytes-i-1))) & 0xFF);
        }

        return result;
    }

    private byte[] getLengthBytes(){
        int nLengthBytes;
        // Lengths up to 127 fit in a single byte; longer ones get a prefix byte of 0x80 plus the
        // count of the bytes that follow it.
        if (this.length > 0xFFFF)
            nLengthBytes = 4;
        else if (this.length > 0xFF)
            nLengthBytes = 3;
        else if (this.length > 0x7F)
            nLengthBytes = 2;
        else
            nLengthBytes = 1;

        byte[] result = new byte[nLengthBytes];

        switch (nLengthBytes){
            case 1 : {          //в первом байте значении самой длины, битов менее 7
                result[0] = (byte)this.length;
                break;
            }
            // Example: length 200 gives 0x81 0xC8; length 300 needs three bytes: 0x82, then 300 >>
            // 8 = 0x01 and 300 & 0xFF = 0x2C.
            case 2: case 3: case 4:{        //длина значения поля >127
                result[0] = (byte)(0x80 | ( nLengthBytes - 1) ) ;
                for (int i=0; i<result.length - 1; i++){
                    result[i+1] = (byte) ((this.length >> (8*(nLengthBytes-i-2))) & 0xFF);
                }
                break;
            }
            default:
                break;
        }



        return result;
    }


    //region Разбираем массив байт прочитанный из сокета
    private static int parseTagId(byte[] b){
        // Returns how many bytes the tag ID occupies. If the low five bits of the first byte are
        // all set the ID continues, and each following byte with its top bit set adds one more, up
        // to four. Example: 0x5F 0x02 gives 2, and 0xD1 gives 1.
        int result = 1;

        int mask = 0x1F;

        if ((b[0] & mask) == mask){     //В 5-б выставлен - значит на одном байте имя тэга не заканчивается
            result = 2;
            mask = 0x80;
            if ((b[1] & mask) == mask) {
                if ((b[2] & mask) == mask){
                    //Тэг четырехбайтовый
                    result = 4;
                }
                else
                    result = 3;
            }
        }

        return result;
    }

    //Номер тэга из первых bCnt байт
    private static int getTagId(byte[] b, int bCnt) {
        // Joins the bytes big-endian and masks each one so that signed bytes do not spread sign
        // bits, e.g. {0x5F, 0x02} gives 0x5F02.
        int result = b[0] & 0xFF;

        for (int i = 1; i < bCnt; i++) {
            result = result << 8;
            result = result | (b[i] & 0xFF);
        }

        return result;
    }

    //Оотдеяем спереди байты кодирующие длину области значения. Если перый бит не 1, то там же и длина данных
    private static int parseTagLen(byte[] b) {
        int nLenLenBytes = 1;

        // A first byte with its top bit set is a prefix, and its low four bits count the length
        // bytes that follow, e.g. 0x82 means 3 bytes in all.
        if ((b[0] & 0x80) == 0x80)
            nLenLenBytes = 1 + (b[0] & 0x0F);

        return nLenLenBytes;
    }

    private static int getTagLen(byte[] b, int bCnt) {
        int result = b[0];

        switch (bCnt) {
            case 1: {
                // Reached only when the top bit is clear, so the signed byte is already in 0..127.
                result = b[0];
                break;
            }
            case 2:
            case 3:
            case 4: {
                // Skips the prefix and reads the rest big-endian, e.g. 0x82 0x01 0x2C gives 300.
                result = b[1] & 0xFF;
                for (int i = 2; i < bCnt; i++) {
                    result = result << 8;
                    result = result | (b[i] & 0xFF);
                }
            }

        }

        return result;
    }

    //Главная функция разбора
    public static ArrayList<TlvItem> parseBinaryBuffer(byte[] binTlvBuffer){
        ArrayList<TlvItem> result = new ArrayList<>();

        int i = 0;
        //Собрать тэги
        while (i < binTlvBuffer.length) {

            // Each field is read through a 4-byte window; near the end of the buffer the window is
            // zero-filled past the data, so reads stay inside the buffer.
            byte[] temp = new byte[4];

            if (binTlvBuffer.length - i >= 4) {
                System.arraycopy(binTlvBuffer, i, temp, 0, 4);
            } else {
                Arrays.fill(temp, (byte)0);
                System.arraycopy(binTlvBuffer, i, temp, 0, binTlvBuffer.length-i);
            }

            int tagIdSize = parseTagId(temp);
            int tagId = getTagId(temp, tagIdSize);

            i+=tagIdSize;

            // Stops when the tag ID claims more bytes than remain. If the ID ends exactly at the
            // buffer end, the zero window reads as length 0 and the length check below then ends
            // the loop.
            if (i > binTlvBuffer.length)
                break;

            if (binTlvBuffer.length - i >= 4) {
                System.arraycopy(binTlvBuffer, i, temp, 0, 4);
            } else {
                Arrays.fill(temp, (byte)0);
                System.arraycopy(binTlvBuffer, i, temp, 0, binTlvBuffer.length-i);
            }

            int tagLenSize = parseTagLen(temp);
            int tagLen = getTagLen(temp, tagLenSize);

            i+=tagLenSize;

            // A prefix that announces more than three length bytes falls outside getTagLen's cases
            // and returns the negative signed prefix byte. That, or a length that runs past the
            // buffer, stops parsing and returns the items read so far.
            if (tagLen < 0 || tagLen > binTlvBuffer.length - i)
                break;

            byte[] tagValue = new byte[tagLen];
            System.arraycopy(binTlvBuffer, i, tagValue, 0, tagLen);
            i+=tagLen;

            // Unknown tag IDs are printed and skipped; i has already moved past the value, so
            // parsing continues with the next element.
            try {
                result.add(new TlvItem(Tag.findTag(tagId), tagLen, tagValue));
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }

        return result;
    }
    //endregion

    //region Методы для формирования массива байт ТЛВ
    public byte[] getFullTLV() throws IOException {
        // Writes tag, length prefix and value in that order; ByteArrayOutputStream does not
        // actually fail, and the IOException only comes from the OutputStream signature.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write(getTagBytes());
        outputStream.write(getLengthBytes());
        outputStream.write(value);
        return outputStream.toByteArray();
    }
    //endregion

    public void print(){
        System.out.println(getName() + " = " + getValueString());
    }

    public String getName(){
        return tag.getName();
    }

    public String getValueString(){
        // Stays "" if the charset is unsupported.
        String result = "";

        try {
            switch (tag.getDataType()) {
                case StringCp1251: {
                    result = new String(value, "cp1251");
                    break;
                }
                case StringCp866: {
                    result = new String(value, "cp866");
                    break;
                }
                case RawData: {
                    // Raw and complex values are shown as uppercase hex.
                    result = DatatypeConverter.printHexBinary(value);
                    break;
                }
                case Complex: {
                    result = DatatypeConverter.printHexBinary(value);
                    break;
                }
                case LittleEndianDWORD: {
                    // Reads only the first four value bytes, and flip limits getInt to them. For
                    // example, 01 00 00 00 gives "0x1" as little-endian and "0x1000000" as
                    // big-endian.
                    ByteBuffer bb = ByteBuffer.allocate(8);
                    bb.put(value, 0, 4);
                    bb.order(ByteOrder.LITTLE_ENDIAN);
                    bb.flip();
                    result = String.format("0x%X", bb.getInt());

                    break;
                }
                case BigEndianDWORD: {
                    ByteBuffer bb = ByteBuffer.allocate(8);
                    bb.put(value, 0, 4);
                    bb.order(ByteOrder.BIG_ENDIAN);
                    bb.flip();
                    result = String.format("0x%X", bb.getInt());

                    break;
                }
            }
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        return result;
    }

    public static TlvItem findItem(String name, ArrayList<TlvItem> array){
        // Matches by Tag constant name and returns the first match, or null if there is none.
        for (TlvItem i:  array){
            if (i.getTag().getName().equals(name))
                return i;
        }

        return null;
    }
}
