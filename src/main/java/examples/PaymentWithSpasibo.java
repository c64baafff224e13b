package examples;

import device.Pinpad;

import ttk.Buffer;
import ttk.commands.Command;
import ttk.commands.Payment;

//FOR SPASIBO CODE: 4353

public class PaymentWithSpasibo {
    public static void main(String[] args) {
        //1 CREATE CONNECT TO CARD PINPAD DEVICE
        Pinpad pd = new Pinpad("0.0.0.0", 8888);
        // Any failure skips the disconnect and is only printed.
        try {
            //2 CONNECT TO PINPAD
            pd.ttkSession.connect();
            //3 CONSTRUCT COMMAND
            Command c = new Payment(pd, 34500);
            //4 EXECUTE COMMAND USING PINPAD SESSION
            Buffer b = c.run();
            //5 GET ERROR CODE
            tlv.TlvItem errorCode = tlv.TlvItem.findItem("TAG_TTK_ERROR_CODE", b.tagContainer);
            // The code is compared as text, so its bytes must spell those four digits; any other
            // result goes straight to disconnect.
            if (new String(errorCode.getValue()).equals("4353")) {
                //6 CONSTRUCT POSTPONED PURCHASE COMMAND
                Command postponedCommand = new Payment(pd, 22000);
                //7 ADD TRACK2 WITH CARD HASH
                tlv.TlvItem hash = tlv.TlvItem.findItem("TAG_TTK_HASH", b.tagContainer);
                // The card hash from the first reply goes in as track2. The follow-up also reuses
                // the first ERN and request ID but has its own amount, 22000.
                postponedCommand.addToContext(new tlv.TlvItem(tlv.Tag.findTag("TAG_TTK_TRACK2"), hash.getValue()));
                //8 ADD ERN OF PREPONED COMMAND
                postponedCommand.setErn(c.getErn());
                //9 ADD INITIAL REQUEST ID
                postponedCommand.setRequestID(c.getRequestID());
                //10 EXECUTE COMMAND
                postponedCommand.run();
            }
            //11 DISCONNECT FROM PINPAD
            pd.ttkSession.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
