/*
 * Request with operation code CST and the amount as a 12-digit zero-padded string, so 500 becomes
 * 000000000500; an item that fails to build is printed and left out.
 */
package ttk.commands;

import device.Pinpad;

import tlv.Tag;
import tlv.TlvItem;

import ttk.Util;

public class CashoutInTst extends CommandBase {
    private int amount;

    public CashoutInTst(Pinpad pinpad, int amount) {
        super(pinpad);
        this.amount = amount;
    }

    @Override
    protected void prepare() {
        try {
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "CST"));
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Util.intToString(amount, 12)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
