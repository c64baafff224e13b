/*
 * Journal request carrying only the JRN operation code; the second constructor replaces the random
 * ERN with the given one, which run then sends.
 */
package ttk.commands;

import device.Pinpad;

import tlv.Tag;
import tlv.TlvItem;

public class Journal extends CommandBase {
    
    public Journal(Pinpad pinpad) {
        super(pinpad);
    }
    
    public Journal(Pinpad pinpad, int ern) {
        super(pinpad);
        setErn(ern);
    }
    
    @Override
    protected void prepare() {
        try {
            context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_MID"), "JRN"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
