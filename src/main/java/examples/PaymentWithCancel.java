package examples;

import device.Pinpad;

import ttk.commands.Cancel;
import ttk.commands.Command;
import ttk.commands.Payment;

public class PaymentWithCancel {
    /**
     * The cancel repeats the payment amount 32200 and is tied to the payment by ERN, so both must
     * change together.
     */
    public static void main(String[] args) {
        //1 CREATE CONNECT TO CARD PINPAD DEVICE
        Pinpad pd = new Pinpad("0.0.0.0", 8888);
        // Any failure skips the disconnect and is only printed.
        try {
            //2 CONNECT TO PINPAD
            pd.ttkSession.connect();
            //3 CONSTRUCT COMMAND
            Command c = new Payment(pd, 32200);
            //4 EXECUTE COMMAND USING PINPAD SESSION
            c.run();
            //5 CONSTRUCT CANCEL FOR PREVIOUSLY PERFORMED PAYMENT
            Cancel cancel = new Cancel(pd, 32200);
            //6 ADD ERN TAG EQUAL TO PREVIOUS PAYMENT ERN
            cancel.setErn(c.getErn());
            //7 EXECUTE
            cancel.run();
            //8 DISCONNECT FROM PINPAD
            pd.ttkSession.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
