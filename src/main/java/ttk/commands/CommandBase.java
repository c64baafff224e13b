/*
 * Shared flow for all requests. Each instance gets a random negative request ID and a random ERN.
 * run assembles the item list in a fixed order and sends it through the pinpad's session. exchange
 * then waits for the first answer that carries a response code.
 */
package ttk.commands;

import device.Pinpad;

import java.io.IOException;
import java.util.ArrayList;

import tlv.Tag;
import tlv.TlvItem;

import ttk.Buffer;
import ttk.Session;
import ttk.Util;

abstract class CommandBase implements Command {
    protected ArrayList<TlvItem> context;
    private Pinpad pinpad;
    protected int ern;
    protected int requestID;

    CommandBase(Pinpad pinpad) {
        this.pinpad = pinpad;
        context = new ArrayList<>();
        requestID = Util.generateNegativeDWORD();
        ern = Util.generateDWORD();
    }

    @Override
    public void addToContext(TlvItem item) {
        context.add(item);
    }

    @Override
    public int getRequestID() {
        return requestID;
    }

    @Override
    public void setRequestID(int num) {
        requestID = num;
    }

    @Override
    public int getErn() {
        return ern;
    }

    @Override
    public void setErn(int num) {
        ern = num;
    }

    private static Buffer exchange(Session session, ArrayList<TlvItem> tlvs) throws IOException {
        Buffer request = new Buffer(Buffer.MessageTypes.CLIENT_REQUEST, tlvs);
        request.print();
        session.writeBufferToSocket(request);
        // Answers without a response-code item are printed and skipped; each read blocks, and the
        // loop ends when an answer carries that item or when the stream ends, which yields null.
        while (true) {
            Buffer answer = session.readBufFromSocket();
            if (answer == null) {
                return null;
            }
            answer.print();
            TlvItem result = null;
            for (TlvItem item : answer.tagContainer) {
                if (item.getTag().getName().equals("TAG_TTK_RESPONSE_CODE")) {
                    result = item;
                    break;
                }
            }

            if (result != null) {
                return answer;
            }

        }
    }

    @Override
    public Buffer run() throws Exception {
        // Items go out in this order: ECR from the pinpad configuration, ERN, the subclass items
        // from prepare, then the request ID.
        context.add(TlvItem.findItem("TAG_TTK_CLIENT_ECR", pinpad.configTlv));
        // ERN is written as unsigned decimal padded to 9 digits; values above 999999999 give 10
        // digits.
        context.add(new TlvItem(Tag.findTag("TAG_TTK_CLIENT_ERN"), Util.intToUnsignedString(ern, 9)));

        prepare();

        // Request ID is sent as four bytes, least significant first.
        context.add(new TlvItem(Tag.findTag("TAG_TTK_REQUEST_ID"), Util.makeLsbDword(requestID)));

        return exchange(pinpad.ttkSession, context);
    }

    protected void prepare() {}
}
