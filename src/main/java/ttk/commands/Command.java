/*
 * Contract for a request: items can be added, run sends it, and its identifiers can be read and
 * set.
 */
package ttk.commands;

import tlv.TlvItem;

import ttk.Buffer;

public interface Command {
    public void addToContext(TlvItem item);

    public Buffer run() throws Exception;

    public int getRequestID();

    public void setRequestID(int num);

    public int getErn();

    public void setErn(int num);
}
