package examples;

import device.Pinpad;

import ttk.Util;
import ttk.commands.Command;
import ttk.commands.Payment;

public class PaymentInUSD {
    public static void main(String[] args) {
        //1 CREATE CONNECT TO CARD PINPAD DEVICE
        Pinpad pd = new Pinpad("0.0.0.0", 8888);
        //2 CONNECT TO PINPAD
        try {
            // Any failure from here skips the disconnect and is only printed.
            pd.ttkSession.connect();
            //3 CREATE CUSTOM TAG: CURRENCY ID TLV
            byte[] currencyID = Util.makeLsbWord((short) 840);
            //4 CONSTRUCT COMMAND
            Command command = new Payment(pd, 34500);
            //5 ADD CREATED TLV TO COMMAND CONTEXT
            tlv.TlvItem currID = new tlv.TlvItem(tlv.Tag.findTag("TAG_CUR_ID"), currencyID);
            // The whole currency TLV, with tag and length, goes in as the value of the extra-data
            // tag, not as a tag of its own.
            command.addToContext(new tlv.TlvItem(tlv.Tag.findTag("TAG_TTK_EXTRA_DATA"), currID.getFullTLV()));
            //6 EXECUTE COMMAND USING PINPAD SESSION
            command.run();
            //7 DISCONNECT FROM PINPAD
            pd.ttkSession.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
