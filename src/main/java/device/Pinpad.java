/*
 * Wraps a session to a card pinpad at the given IP and port; connect passes the session's result
 * back, while disconnect prints failures rather than throwing them.
 */
package device;

import java.util.ArrayList;

import ttk.Session;

public class Pinpad {

    public Session ttkSession;
    public String iface;
    /**
     * Runs before the constructor body; if building the tag fails, the list stays empty.
     */
    public ArrayList<tlv.TlvItem> configTlv = readConfigTlv();

    private ArrayList<tlv.TlvItem> readConfigTlv() {
        ArrayList<tlv.TlvItem> configTlv = new ArrayList<>();
        try {
            configTlv.add(new tlv.TlvItem(tlv.Tag.findTag("TAG_TTK_CLIENT_ECR"), "VENDOR00TTK2".getBytes()));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return configTlv;
    }

    public Pinpad(String ip, int port) {
        this.ttkSession = new Session(ip, port);
        this.iface = "IP";
    }

    public boolean connect() throws Exception {
        return ttkSession.connect();
    }

    public void disconnect() {
        try {
            ttkSession.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
