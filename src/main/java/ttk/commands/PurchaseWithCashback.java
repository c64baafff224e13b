/*
 * Purchase-with-cashback request with code CSB, the total as a 12-digit string, and the cash part
 * nested inside an extra-data item.
 */
package ttk.commands;

import device.Pinpad;

import tlv.Tag;
import tlv.TlvItem;

import ttk.Util;

public class PurchaseWithCashback extends CommandBase {
    int amountTotal;
    int amountCash;

    public PurchaseWithCashback(Pinpad pinpad, int amountTotal, int amountCash) {
        super(pinpad);
        this.amountTotal = amountTotal;
        this.amountCash = amountCash;
    }

    @Override
    protected void prepare() {
        try {
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "CSB"));
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_AMT"), Util.intToString(amountTotal, 12)));

            // The cash amount goes in as four little-endian bytes, and its full encoded TLV, tag
            // and length included, becomes the value of the extra-data item.
            TlvItem cashback = new TlvItem(Tag.findTag("TAG_CASHOUT"), Util.makeLsbDword(amountCash));
            TlvItem extraData = new TlvItem(Tag.findTag("TAG_TTK_EXTRA_DATA"), cashback.getFullTLV());
            context.add(extraData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
