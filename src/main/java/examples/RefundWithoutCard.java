package examples;

import device.Pinpad;

import ttk.Buffer;
import ttk.commands.Payment;
import ttk.commands.Refund;

public class RefundWithoutCard {
    public static void main(String[] args) {
        //1 CREATE CONNECT TO CARD PINPAD DEVICE
        Pinpad pd = new Pinpad("0.0.0.0", 8888);
        // Any failure skips the disconnect and is only printed.
        try {
            //2 CONNECT TO PINPAD
            pd.ttkSession.connect();
            //3 CONSTRUCT COMMAND
            Payment command = new Payment(pd, 61500);
            //4 EXECUTE COMMAND USING PINPAD SESSION
            Buffer b = command.run();
            //5 CONSTRUCT REFUND COMMAND
            Refund refund = new Refund(pd, 61500);
            //6 ADD RRN, PREVIOUS PAYMENT, TAG
            refund.setRrn(tlv.TlvItem.findItem("TAG_TTK_SERVER_RRN", b.tagContainer).getValue());
            // Track2 carries the literal "QSELECT" in place of card data. The refund is tied to
            // the payment by RRN and repeats the amount 61500.
            refund.addToContext(new tlv.TlvItem(tlv.Tag.findTag("TAG_TTK_TRACK2"), "QSELECT"));
            //7 EXECUTE REFUND
            refund.run();
            //8 DISCONNECT FROM PINPAD
            pd.ttkSession.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
