package ttk.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static pinpad.PinpadStandIn.text;

import device.Pinpad;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pinpad.PinpadStandIn;
import tlv.Tag;
import tlv.TlvItem;
import ttk.Buffer;

/** Commands run through a session with the pinpad stand-in. */
public class CommandsTest {
    private PinpadStandIn pinpad;
    private Pinpad device;

    @Before
    public void connect() throws Exception {
        pinpad = new PinpadStandIn(8888, false);
        device = new Pinpad("127.0.0.1", 8888);
        device.connect();
    }

    @After
    public void disconnect() throws Exception {
        device.disconnect();
        pinpad.close();
    }

    private List<Integer> sentTags() {
        // Tags in the order they were sent; the tests compare that order exactly.
        return pinpad.received.get(pinpad.received.size() - 1).stream().map(t -> t.tag).collect(Collectors.toList());
    }

    private String sent(int tag) {
        return text(pinpad.received.get(pinpad.received.size() - 1), tag);
    }

    @Test
    public void contextOrderMidAndAmountOfEachCommand() throws Exception {
        Payment payment = new Payment(device, 250);
        // An item added to the context before run is sent first, as the leading 0x17 below shows.
        payment.addToContext(new TlvItem(Tag.TAG_TTK_TRACK2, "QSELECT"));
        Buffer answer = payment.run();
        assertEquals(List.of(0x17, 0x02, 0x03, 0x01, 0x04, 0x5F0A), sentTags());
        assertEquals("PUR", sent(PinpadStandIn.MID));
        assertEquals("000000000250", sent(PinpadStandIn.AMOUNT));
        // the stand-in's message without a response code was skipped
        assertEquals("0", TlvItem.findItem("TAG_TTK_RESPONSE_CODE", answer.tagContainer).getValueString());
        assertEquals("000000000250", TlvItem.findItem("TAG_TTK_SERVER_AMT", answer.tagContainer).getValueString());

        Cancel cancel = new Cancel(device, 1500);
        // The cancel takes its RRN bytes from the payment's answer.
        cancel.setRrn(TlvItem.findItem("TAG_TTK_SERVER_RRN", answer.tagContainer).getValue());
        cancel.run();
        // The cancel sends 0x04 before 0x01, unlike the payment.
        assertEquals(List.of(0x18, 0x02, 0x03, 0x04, 0x01, 0x5F0A), sentTags());
        assertEquals("VOI", sent(PinpadStandIn.MID));
        assertEquals("000000001500", sent(PinpadStandIn.AMOUNT));

        new Refund(device, 1500).run();
        assertEquals("REF", sent(PinpadStandIn.MID));
        new CashoutInTst(device, 7).run();
        assertEquals("CST", sent(PinpadStandIn.MID));
        // An amount of 7 is sent zero-padded to 12 digits.
        assertEquals("000000000007", sent(PinpadStandIn.AMOUNT));
        new PurchaseWithCashback(device, 9, 3).run();
        // Cashback adds tag 0x19 after the other fields.
        assertEquals(List.of(0x02, 0x03, 0x01, 0x04, 0x19, 0x5F0A), sentTags());
        assertEquals("CSB", sent(PinpadStandIn.MID));
    }

    @Test
    public void journalWithAndWithoutAGivenErn() throws Exception {
        Buffer answer = new Journal(device, 123).run();
        assertEquals(List.of(0x02, 0x03, 0x01, 0x5F0A), sentTags());
        assertEquals("JRN", sent(PinpadStandIn.MID));
        // An ERN of 123 is sent zero-padded to nine digits.
        assertEquals("000000123", sent(PinpadStandIn.ERN));
        assertEquals("ЖУРНАЛ", TlvItem.findItem("TAG_TTK_CHEQUE_IN_ASCII", answer.tagContainer).getValueString());

        Journal journal = new Journal(device);
        journal.run();
        // Without an ERN argument, the journal sends its own ERN; it is compared unsigned after
        // stripping the padding zeros.
        assertEquals(Integer.toUnsignedString(journal.getErn()), sent(PinpadStandIn.ERN).replaceFirst("^0+", ""));
    }

    @Test
    public void serviceSendsItsOperationAsOneByte() throws Exception {
        // Every operation type is sent once, each as the single byte of its char.
        for (Service.CommandType type : Service.CommandType.values()) {
            new Service(device, type).run();
            assertEquals("SRV", sent(PinpadStandIn.MID));
            assertArrayEquals(new byte[] {(byte) type.getOperTypeChar()}, pinpad.received.get(pinpad.received.size() - 1)
                    .stream().filter(t -> t.tag == PinpadStandIn.OPER_TYPE).findFirst().get().value);
        }
        // Upper and lower case tell these two operations apart.
        assertEquals('r', Service.CommandType.TTK_OPERATION_READ_CONFIG.getOperTypeChar());
        assertEquals('R', Service.CommandType.TTK_OPERATION_REMLOAD.getOperTypeChar());
    }
}
