/*
 * Checks TlvItem against PinpadStandIn's own encoder and decoder in both directions. The cases
 * cover one- and two-byte tags with lengths on both sides of the short and long length forms,
 * unknown three- and four-byte tags that must be skipped, values rendered as text according to
 * each tag, and a TLV nested inside the extra data value.
 */
package tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pinpad.PinpadStandIn;

/** TlvItem checked against the stand-in's own encoder and decoder. */
public class TlvItemTest {
    private static PinpadStandIn.Tlv encodedBack(TlvItem item) throws Exception {
        // The item's full encoding must decode to exactly one TLV.
        List<PinpadStandIn.Tlv> decoded = PinpadStandIn.decode(item.getFullTLV());
        assertEquals(1, decoded.size());
        return decoded.get(0);
    }

    @Test
    public void tagsOfOneAndTwoBytesAndLengthsInShortAndLongForm() throws Exception {
        for (Tag tag : new Tag[] {Tag.TAG_TTK_CLIENT_MID, Tag.TAG_TTK_RESPONSE_CODE, Tag.TAG_TTK_REQUEST_ID, Tag.TAG_CASHOUT}) {
            // 0x7F is the largest length in short form. 0x80 and 0xFF need one length byte after a
            // prefix, and 0x100 and 300 need two.
            for (int length : new int[] {0, 0x7F, 0x80, 0xFF, 0x100, 300}) {
                byte[] value = new byte[length];
                Arrays.fill(value, (byte) 0x31);
                PinpadStandIn.Tlv encoded = encodedBack(new TlvItem(tag, value));
                assertEquals(tag.getTag(), encoded.tag);
                assertArrayEquals(value, encoded.value);

                TlvItem parsed = TlvItem.parseBinaryBuffer(PinpadStandIn.encode(List.of(encoded))).get(0);
                assertEquals(tag, parsed.getTag());
                assertArrayEquals(value, parsed.getValue());
            }
        }
        // 300 is 0x012C, so after the tag bytes 5F 0A comes 0x82, announcing two length bytes, and
        // then 01 2C.
        assertArrayEquals(new byte[] {0x5F, 0x0A, (byte) 0x82, 0x01, 0x2C},
                Arrays.copyOf(new TlvItem(Tag.TAG_TTK_REQUEST_ID, new byte[300]).getFullTLV(), 5));
    }

    @Test
    public void tagsOfThreeAndFourBytesAreReadPastWhenUnknown() {
        // Two tags unknown to TlvItem precede the 0x9B item; the parser must skip them by their
        // lengths.
        byte[] bytes = PinpadStandIn.encode(List.of(
                new PinpadStandIn.Tlv(0x1F8101, new byte[] {1, 2}),
                new PinpadStandIn.Tlv(0x5F818201, new byte[] {3}),
                new PinpadStandIn.Tlv(0x9B, "0")));
        ArrayList<TlvItem> parsed = TlvItem.parseBinaryBuffer(bytes);
        // Only the known tag yields an item.
        assertEquals(1, parsed.size());
        assertEquals("0", parsed.get(0).getValueString());
    }

    @Test
    public void valuesAreRenderedByDataType() throws Exception {
        // Rendering depends on the tag: text in cp1251 or cp866, hex for the department index, and
        // 0x-prefixed numbers without leading zeros. The request ID is read little-endian and the
        // flags big-endian.
        assertEquals("Сумма", new TlvItem(Tag.TAG_TTK_CLIENT_AMT, "Сумма".getBytes(Charset.forName("cp1251"))).getValueString());
        assertEquals("Чек", new TlvItem(Tag.TAG_TTK_CHEQUE_IN_ASCII, "Чек".getBytes(Charset.forName("cp866"))).getValueString());
        // The String constructor encodes in the tag's charset, so parsing the output gives the
        // same text back.
        assertEquals("Касса", TlvItem.parseBinaryBuffer(new TlvItem(Tag.TAG_TTK_CLIENT_MID, "Касса").getFullTLV()).get(0).getValueString());
        assertEquals("Чек", new TlvItem(Tag.TAG_TTK_CHEQUE_IN_ASCII, "Чек").getValueString());
        assertEquals("0AFF", new TlvItem(Tag.TAG_TTK_DEPARTMENT_INDEX, new byte[] {0x0A, (byte) 0xFF}).getValueString());
        assertEquals("0x1020304", new TlvItem(Tag.TAG_TTK_REQUEST_ID, new byte[] {4, 3, 2, 1}).getValueString());
        assertEquals("0x1020304", new TlvItem(Tag.TAG_TTK_TRX_FLAGS, new byte[] {1, 2, 3, 4}).getValueString());
        // findTag looks a tag up by its number.
        assertEquals(Tag.TAG_TTK_TRACK2, Tag.findTag(0x17));
    }

    @Test
    public void extraDataNestsAWholeTlv() throws Exception {
        TlvItem cash = new TlvItem(Tag.TAG_CASHOUT, new byte[] {(byte) 0xC8, (byte) 0xAF, 0, 0});
        // The extra data value is the cash item's full TLV.
        TlvItem extra = new TlvItem(Tag.TAG_TTK_EXTRA_DATA, cash.getFullTLV());
        // Rendered as hex of the whole nested TLV: tag DF50, length 04, then four value bytes.
        assertEquals("DF5004C8AF0000", extra.getValueString());
        TlvItem nested = TlvItem.parseBinaryBuffer(extra.getValue()).get(0);
        assertEquals(Tag.TAG_CASHOUT, nested.getTag());
        // C8 AF 00 00 read little-endian is 0xAFC8.
        assertEquals("0xAFC8", nested.getValueString());
    }
}
