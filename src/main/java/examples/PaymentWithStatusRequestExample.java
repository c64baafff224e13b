package examples;

import device.Pinpad;

import ttk.commands.Payment;
import ttk.commands.Service;

public class PaymentWithStatusRequestExample {

    /**
     * Asks the payment's status by request ID in unsigned upper-case hex, e.g. 255 gives "FF", -1
     * gives "FFFFFFFF".
     */
    public static void main(String[] args) {
        //1 CREATE CONNECT TO CARD PINPAD DEVICE
        Pinpad pd = new Pinpad("0.0.0.0", 8888);
        // Any failure skips later steps, disconnect included, and is only printed.
        try {
            //2 CONNECT TO PINPAD
            pd.ttkSession.connect();
            //3 CONSTRUCT COMMAND
            Payment c = new Payment(pd, 32200);
            //4 EXECUTE COMMAND USING PINPAD SESSION
            c.run();
            //5 CONSTRUCT SERVICE
            Service s = new Service(pd, Service.CommandType.TTK_OPERATION_STATUS_REQ);
            //6 ADD TAGS TO SERVICE CONTEXT
            s.addToContext(new tlv.TlvItem(tlv.Tag.findTag("TAG_TTK_TRACK2"), Integer.toUnsignedString(c.getRequestID(), 16).toUpperCase()));
            //7 EXECUTE SERVICE
            s.run();
            //8 DISCONNECT FROM PINPAD
            pd.ttkSession.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
