/*
 * A stand-in for the card pinpad, for runs and tests on this machine. It is no device and no bank:
 * it speaks the pinpad's TCP protocol on 127.0.0.1 and answers each request from what it received,
 * echoing amounts, ERN and request ID and making up RRNs and the card hash. It keeps every request
 * so that a test can check what a program sent.
 *
 * Frames: a 2-byte big-endian length of all that follows, control byte 0x96 (request) or 0x97
 * (answer), a version byte, then TLVs (tags of 1 to 4 bytes, lengths in short or long form).
 *
 * Run alone: java stubs/pinpad/PinpadStandIn.java [port] [--spasibo]     (port 8888 by default)
 * With --spasibo a purchase without track2 answers error 4353 with the card hash, and a purchase
 * whose track2 is that hash is approved.
 */
package pinpad;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public class PinpadStandIn implements Closeable {
    public static final int MID = 0x01, ERN = 0x03, AMOUNT = 0x04, TRACK2 = 0x17, RRN = 0x18,
            OPER_TYPE = 0x1A, EXTRA_DATA = 0x19, SERVER_ERN = 0x83, SERVER_AMOUNT = 0x84,
            SERVER_RRN = 0x98, RESPONSE_CODE = 0x9B, CHEQUE = 0x9C, HASH = 0xA3, ERROR_CODE = 0xA5,
            MESSAGE = 0x5F05, REQUEST_ID = 0x5F0A;
    private static final Map<String, String> OPERATIONS = Map.of("PUR", "ОПЛАТА", "VOI", "ОТМЕНА",
            "REF", "ВОЗВРАТ", "CST", "ВЫДАЧА НАЛИЧНЫХ", "CSB", "ОПЛАТА С ВЫДАЧЕЙ НАЛИЧНЫХ",
            "SRV", "СЕРВИСНАЯ ОПЕРАЦИЯ", "JRN", "ЖУРНАЛ");

    public static final class Tlv {
        public final int tag;
        public final byte[] value;

        public Tlv(int tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        public Tlv(int tag, String value) {
            this(tag, value.getBytes(charset(tag)));
        }
    }

    /** The TLVs of each request received, in order. */
    public final List<List<Tlv>> received = Collections.synchronizedList(new ArrayList<>());
    public final String cardHash = UUID.randomUUID().toString().replace("-", "").toUpperCase();
    /** The RRNs of the operations it approved. */
    public final Set<String> issuedRrns = ConcurrentHashMap.newKeySet();
    private final boolean spasibo;
    private final ServerSocket server = new ServerSocket();
    private final Thread acceptor;
    private final AtomicLong lastRrn = new AtomicLong(ThreadLocalRandom.current().nextLong(100_000_000_000L, 900_000_000_000L));

    public PinpadStandIn(int port, boolean spasibo) throws IOException {
        this.spasibo = spasibo;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                }
            } catch (IOException closed) {
                // close() ends the stand-in
            }
        });
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8888;
        new PinpadStandIn(port, Arrays.asList(args).contains("--spasibo"));
        System.out.println("Pinpad stand-in listening on 127.0.0.1:" + port);
    }

    @Override
    public void close() throws IOException {
        server.close();
        try {
            acceptor.join(); // the port is free once accept() has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts for the cashier are cp866, the others cp1251. */
    private static Charset charset(int tag) {
        return Charset.forName(tag == CHEQUE || tag == MESSAGE ? "cp866" : "cp1251");
    }

    /** The value of the first item with this tag as text, or null. */
    public static String text(List<Tlv> tlvs, int tag) {
        for (Tlv tlv : tlvs) {
            if (tlv.tag == tag) return new String(tlv.value, charset(tag));
        }
        return null;
    }

    public static byte[] encode(List<Tlv> tlvs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Tlv tlv : tlvs) {
            for (int shift = tlv.tag > 0xFFFFFF ? 24 : tlv.tag > 0xFFFF ? 16 : tlv.tag > 0xFF ? 8 : 0; shift >= 0; shift -= 8) {
                out.write(tlv.tag >> shift);
            }
            int length = tlv.value.length;
            if (length < 0x80) {
                out.write(length);
            } else {
                int lengthBytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
                out.write(0x80 | lengthBytes);
                for (int shift = 8 * (lengthBytes - 1); shift >= 0; shift -= 8) out.write(length >> shift);
            }
            out.writeBytes(tlv.value);
        }
        return out.toByteArray();
    }

    public static List<Tlv> decode(byte[] bytes) {
        List<Tlv> tlvs = new ArrayList<>();
        int i = 0;
        while (i < bytes.length) {
            int tag = bytes[i++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                // more tag bytes follow, each but the last with its top bit set
                int next;
                do {
                    next = bytes[i++] & 0xFF;
                    tag = tag << 8 | next;
                } while ((next & 0x80) != 0);
            }
            int length = bytes[i++] & 0xFF;
            if (length >= 0x80) {
                int lengthBytes = length & 0x7F;
                for (length = 0; lengthBytes > 0; lengthBytes--) length = length << 8 | bytes[i++] & 0xFF;
            }
            tlvs.add(new Tlv(tag, Arrays.copyOfRange(bytes, i, i + length)));
            i += length;
        }
        return tlvs;
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readUnsignedShort()];
                in.readFully(frame);
                List<Tlv> request = decode(Arrays.copyOfRange(frame, 2, frame.length));
                received.add(request);
                System.out.println("Pinpad stand-in received " + text(request, MID));
                answer(request, frame[1], s.getOutputStream());
            }
        } catch (EOFException end) {
            // the client disconnected
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void answer(List<Tlv> request, byte version, OutputStream out) throws IOException {
        String mid = text(request, MID);
        String operation = OPERATIONS.getOrDefault(mid, mid);
        List<Tlv> answer = new ArrayList<>();
        if (!"SRV".equals(mid) && !"JRN".equals(mid)) {
            send(out, version, List.of(new Tlv(MESSAGE, operation + ": ВСТАВЬТЕ КАРТУ")));
            String rrn = text(request, RRN);
            String errorCode = rrn != null && !issuedRrns.contains(rrn) ? "1"
                    : spasibo && "PUR".equals(mid) && text(request, TRACK2) == null ? "4353" : "0";
            String newRrn = String.format("%012d", lastRrn.incrementAndGet());
            if ("0".equals(errorCode)) issuedRrns.add(newRrn);
            String amount = text(request, AMOUNT);
            long kopecks = Long.parseLong(amount);
            answer.add(new Tlv(RESPONSE_CODE, "0".equals(errorCode) ? "0" : "1"));
            answer.add(new Tlv(SERVER_AMOUNT, amount));
            answer.add(new Tlv(SERVER_RRN, newRrn));
            answer.add(new Tlv(SERVER_ERN, text(request, ERN)));
            answer.add(new Tlv(ERROR_CODE, errorCode));
            answer.add(new Tlv(HASH, cardHash));
            answer.add(new Tlv(CHEQUE, String.format("%s%nСУММА: %d.%02d%nRRN: %s%n%s", operation, kopecks / 100,
                    kopecks % 100, newRrn, "0".equals(errorCode) ? "ОДОБРЕНО" : "ОТКАЗ, КОД " + errorCode)));
        } else {
            String operType = text(request, OPER_TYPE);
            answer.add(new Tlv(RESPONSE_CODE, "0"));
            answer.add(new Tlv(CHEQUE, operType == null ? operation : operation + " " + operType));
        }
        for (Tlv tlv : request) {
            if (tlv.tag == REQUEST_ID) answer.add(tlv);
        }
        send(out, version, answer);
    }

    private static void send(OutputStream out, byte version, List<Tlv> tlvs) throws IOException {
        byte[] body = encode(tlvs);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write((body.length + 2) >> 8);
        frame.write(body.length + 2);
        frame.write(0x97);
        frame.write(version);
        frame.writeBytes(body);
        out.write(frame.toByteArray());
        out.flush();
    }
}
