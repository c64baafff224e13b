package examples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pinpad.PinpadStandIn.text;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.Test;

import pinpad.PinpadStandIn;
import pinpad.PinpadStandIn.Tlv;

/** Each example program run against the pinpad stand-in on port 8888. */
public class ExamplesTest {
    /**
     * Set by run, so tests read pinpad and requests only after calling it.
     */
    private PinpadStandIn pinpad;
    private List<List<Tlv>> requests;

    private void run(Consumer<String[]> main, boolean spasibo, String... mids) throws Exception {
        try (PinpadStandIn standIn = new PinpadStandIn(8888, spasibo)) {
            pinpad = standIn;
            main.accept(new String[0]);
            requests = standIn.received;
        }
        // Compared after close, so it covers every request the program sent before main returned.
        assertEquals(List.of(mids), requests.stream().map(r -> text(r, PinpadStandIn.MID)).collect(Collectors.toList()));
    }

    private String field(int request, int tag) {
        return text(requests.get(request), tag);
    }

    private byte[] value(int request, int tag) {
        // Takes the first TLV with that tag and throws NoSuchElementException, failing the test,
        // when there is none.
        return requests.get(request).stream().filter(t -> t.tag == tag).findFirst().get().value;
    }

    private int littleEndian(byte[] bytes) {
        // Reads the first four bytes low byte first; for example, {0xC8, 0xAF, 0, 0} gives 0xAFC8
        // = 45000. Fewer than four bytes throws.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** The status request carries the first request's ID in hex as track2. */
    private void assertStatusOfFirst() {
        assertEquals("B", field(1, PinpadStandIn.OPER_TYPE));
        // Unsigned, base 16, upper case, no leading zeros: bytes {4, 3, 2, 1} give 0x01020304 and
        // then "1020304".
        String requestId = Integer.toUnsignedString(littleEndian(value(0, PinpadStandIn.REQUEST_ID)), 16).toUpperCase();
        assertEquals(requestId, field(1, PinpadStandIn.TRACK2));
    }

    @Test
    public void paymentInUsdNestsTheCurrencyInExtraData() throws Exception {
        run(PaymentInUSD::main, false, "PUR");
        // Amounts travel as 12-digit zero-padded strings.
        assertEquals("000000034500", field(0, PinpadStandIn.AMOUNT));
        // The extra data value is itself an encoded TLV list; only its first item is checked.
        Tlv currency = PinpadStandIn.decode(value(0, PinpadStandIn.EXTRA_DATA)).get(0);
        assertEquals(0x5F2A, currency.tag);
        assertArrayEquals(new byte[] {(byte) 0x48, 0x03}, currency.value);
    }

    @Test
    public void paymentWithCancelTiesTheCancelByErn() throws Exception {
        run(PaymentWithCancel::main, false, "PUR", "VOI");
        assertEquals(field(0, PinpadStandIn.ERN), field(1, PinpadStandIn.ERN));
        assertEquals("000000032200", field(1, PinpadStandIn.AMOUNT));
    }

    @Test
    public void paymentWithCancelRrnCancelsByTheAnswersRrn() throws Exception {
        run(PaymentWithCancelRRN::main, false, "PUR", "VOI");
        assertTrue(pinpad.issuedRrns.contains(field(1, PinpadStandIn.RRN)));
    }

    @Test
    public void paymentWithSpasiboStopsWhenThePurchaseNeedsNoHash() throws Exception {
        // With the flag off, the program must stop after a single purchase.
        run(PaymentWithSpasibo::main, false, "PUR");
    }

    @Test
    public void paymentWithSpasiboPostponesThePurchaseWithTheCardHash() throws Exception {
        run(PaymentWithSpasibo::main, true, "PUR", "PUR");
        assertEquals(pinpad.cardHash, field(1, PinpadStandIn.TRACK2));
        assertEquals(field(0, PinpadStandIn.ERN), field(1, PinpadStandIn.ERN));
        assertArrayEquals(value(0, PinpadStandIn.REQUEST_ID), value(1, PinpadStandIn.REQUEST_ID));
        assertEquals("000000022000", field(1, PinpadStandIn.AMOUNT));
    }

    @Test
    public void paymentWithStatusRequestAsksByRequestId() throws Exception {
        run(PaymentWithStatusRequestExample::main, false, "PUR", "SRV");
        assertStatusOfFirst();
    }

    @Test
    public void purchWithCashbackNestsTheCashInExtraData() throws Exception {
        run(PurchWithCashback::main, false, "CSB", "SRV");
        assertEquals("000000050000", field(0, PinpadStandIn.AMOUNT));
        Tlv cash = PinpadStandIn.decode(value(0, PinpadStandIn.EXTRA_DATA)).get(0);
        assertEquals(0xDF50, cash.tag);
        // The nested cash value is read little-endian.
        assertEquals(45000, littleEndian(cash.value));
        assertStatusOfFirst();
    }

    @Test
    public void refundWithoutCardRefundsByRrn() throws Exception {
        run(RefundWithoutCard::main, false, "PUR", "REF");
        assertTrue(pinpad.issuedRrns.contains(field(1, PinpadStandIn.RRN)));
        assertEquals("QSELECT", field(1, PinpadStandIn.TRACK2));
        assertEquals("000000061500", field(1, PinpadStandIn.AMOUNT));
    }

    @Test
    public void cashoutInTstAsksItsStatus() throws Exception {
        run(CashoutInTstExample::main, false, "CST", "SRV");
        assertEquals("000000450000", field(0, PinpadStandIn.AMOUNT));
        assertStatusOfFirst();
    }
}
