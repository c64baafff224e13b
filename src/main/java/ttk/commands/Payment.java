/*
 * Purchase request with operation code PUR and the amount as a 12-digit zero-padded decimal
 * string; an item that fails to build is printed and left out.
 */
package ttk.commands;

import device.Pinpad;

import tlv.Tag;
import tlv.TlvItem;

import ttk.Util;

public class Payment extends CommandBase {
    private int amount;

    public Payment(Pinpad pinpad, int amount) {
        super(pinpad);
        this.amount = amount;
    }
    
    @Override
    protected void prepare() {
        try {
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "PUR"));
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Util.intToString(amount, 12)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
