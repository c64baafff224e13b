/*
 * Tests Buffer's frame format and Session's reading from a socket. A frame is a two-byte length
 * that counts every byte after it, then two header bytes whose first one differs by message type,
 * then the TLVs. read opens a loopback server socket, connects a Session, lets a peer thread write
 * the pieces 50 ms apart and close its output, and returns what readBufFromSocket gives.
 */
package ttk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import tlv.Tag;
import tlv.TlvItem;

public class SessionTest {
    /** A session whose peer writes the given pieces, pausing between them, then closes. */
    private static Buffer read(byte[]... pieces) throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 1 is enough for one session.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Session session = new Session("127.0.0.1", server.getLocalPort());
            // Connecting before accept works because the connection waits in the backlog.
            session.connect();
            try (Socket peer = server.accept()) {
                OutputStream out = peer.getOutputStream();
                // Writing from another thread with pauses makes the reader get the frame in
                // several short reads.
                new Thread(() -> {
                    try {
                        for (byte[] piece : pieces) {
                            out.write(piece);
                            out.flush();
                            Thread.sleep(50);
                        }
                        // Ends the stream after the last piece so the reader sees end of stream
                        // instead of waiting.
                        peer.shutdownOutput();
                    } catch (Exception ignored) {
                    }
                }).start();
                return session.readBufFromSocket();
            } finally {
                // Disconnects even when reading throws.
                session.disconnect();
            }
        }
    }

    @Test
    public void framesCountAllAfterTheLengthAndCarryControlAndVersion() throws Exception {
        ArrayList<TlvItem> tags = new ArrayList<>(List.of(new TlvItem(Tag.TAG_TTK_CLIENT_MID, "PUR")));
        byte[] frame = new Buffer(Buffer.MessageTypes.CLIENT_REQUEST, tags).makeFrame();
        // The length 7 counts 0x96, 0xF2, 0x01, the length 3 and the three letters.
        assertArrayEquals(new byte[] {0, 7, (byte) 0x96, (byte) 0xF2, 0x01, 3, 'P', 'U', 'R'}, frame);
        assertEquals((byte) 0x97, new Buffer(Buffer.MessageTypes.SERVER_ANSWER, tags).makeFrame()[2]);
        // The length comes back as a signed value, so the mask is needed to read 0xFFFF as 65535.
        assertEquals(0xFFFF, Buffer.deserializeTTKLength(new byte[] {(byte) 0xFF, (byte) 0xFF}) & 0xFFFF);

        assertEquals("PUR", new Buffer(frame).tagContainer.get(0).getValueString());
        // A frame cut to its four header bytes parses with no tags.
        assertTrue(new Buffer(Arrays.copyOf(frame, 4)).tagContainer.isEmpty());
    }

    @Test
    public void shortReadsAreJoined() throws Exception {
        byte[] frame = new byte[] {0, 5, (byte) 0x97, (byte) 0xF2, (byte) 0x9B, 1, '0'};
        // The pieces are 1, 4 and 2 bytes long, so even the length header is split across two
        // reads.
        Buffer answer = read(Arrays.copyOf(frame, 1), Arrays.copyOfRange(frame, 1, 5), Arrays.copyOfRange(frame, 5, 7));
        assertEquals(Tag.TAG_TTK_RESPONSE_CODE, answer.tagContainer.get(0).getTag());
        assertEquals("0", answer.tagContainer.get(0).getValueString());
    }

    @Test
    public void aFrameLongerThanTheBufferIsRefused() {
        // A length header larger than the session's buffer must throw IOException instead of being
        // read.
        assertThrows(IOException.class, () -> read(new byte[] {(byte) 0xFD, (byte) 0xE9}));
    }

    @Test
    public void theStreamEndingBeforeAHeaderGivesNull() throws Exception {
        // The stream ends after one byte, before a whole header, which gives null.
        assertNull(read(new byte[] {0}));
    }
}
