package examples;

import device.Pinpad;

import ttk.Buffer;
import ttk.commands.Cancel;
import ttk.commands.Payment;

public class PaymentWithCancelRRN {
    /**
     * The cancel is tied to the payment by the RRN from its reply buffer and repeats its amount
     * 32200.
     */
    public static void main(String[] args) {
        //1 CREATE CONNECT TO CARD PINPAD DEVICE
        Pinpad pd = new Pinpad("0.0.0.0", 8888);
        // Any failure skips the disconnect and is only printed.
        try {
            //2 CONNECT TO PINPAD
            pd.ttkSession.connect();
            //3 CONSTRUCT COMMAND
            Payment c = new Payment(pd, 32200);
            //4 EXECUTE COMMAND USING PINPAD SESSION
            Buffer b = c.run();
            //5 CONSTRUCT CANCEL FOR PREVIOUSLY PERFORMED PAYMENT
            Cancel cancel = new Cancel(pd, 32200);
            //6 ADD RRN OF PREVIOUS PAYMENT
            cancel.setRrn(tlv.TlvItem.findItem("TAG_TTK_SERVER_RRN", b.tagContainer).getValue());
            //7 EXECUTE
            cancel.run();
            //8 DISCONNECT FROM PINPAD
            pd.ttkSession.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
