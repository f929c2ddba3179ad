/*
 * Checks that two packets queued right before shutdown still reach the output stream in queue
 * order before the sender's thread ends.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;
import struct.Packet;

public class PacketSenderTest {

    @Test
    public void packetsQueuedBeforeShutdownAreSent() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PacketSender sender = new PacketSender(out);
        synchronized (sender) { // the sender gets the monitor back only after all three calls
            for (int id = 1; id <= 2; id++) {
                Packet p = new Packet();
                p.id = id;
                p.length = 1;
                p.data = new byte[] {(byte) id};
                sender.enqueue(p);
            }
            sender.shutdown();
        }
        // The five-second limit keeps a sender that never stops from hanging the test; the
        // assertion then fails instead.
        sender.join(5000);
        // Each packet is expected as id and length in two bytes, low byte first, then its data:
        // packet 1 is 1,0 then 1,0 then 1.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 2, 0, 1, 0, 2}, out.toByteArray());
    }
}
