/*
 * Cancel request that adds the amount as a 12-digit zero-padded decimal string and the VOI
 * operation code.
 */
package ttk.commands;

import device.Pinpad;

import tlv.Tag;
import tlv.TlvItem;

import ttk.Util;

public class Cancel extends CommandBase {
    private int amount;

    public Cancel(Pinpad pinpad, int amount) {
        super(pinpad);
        this.amount = amount;
    }
    
    /**
     * Adds the RRN item at once, so it comes before the items that run adds; if building it fails,
     * the error is printed and the item is left out.
     */
    public void setRrn(byte[] rrn) {
        try {
            context.add( new TlvItem(Tag.findTag("TAG_TTK_CLIENT_RRN"), rrn));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void prepare() {
        try {
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Util.intToString(amount, 12)));
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "VOI"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
