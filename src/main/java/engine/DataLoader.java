/*
 * Reads one packet from an InputStream into a reusable Packet: a two-byte id, a two-byte length,
 * then that many payload bytes. The payload buffer is sized once by the constructor. Each load
 * reuses it and resets id and length, except on null input.
 */
package engine;

import java.io.IOException;
import java.io.InputStream;
import struct.Packet;

public final class DataLoader {

    public Packet packet;

    public DataLoader(final short capacity) {
        packet = new Packet();
        packet.id = 0;
        packet.length = 0;
        packet.data = new byte[capacity];
    }

    public final void load(final InputStream input) {
        if (input == null) {
            return;
        }
        packet.id = 0;
        packet.length = 0;
        try {
            int received = 0;
            packet.id = readShort(input);
            packet.length = readShort(input);
            // A negative or too-large length leaves length at 0, so the caller sees an empty
            // packet.
            if (packet.length < 0 || packet.length > packet.data.length) {
                packet.length = 0;
                return;
            }
            int blockLength = 0;
            // Read the payload in blocks of at most 512 bytes
            while (packet.length > received) {
                blockLength = (packet.length - received) >= 512 ? 512 : packet.length - received;
                // read may return fewer bytes than asked, so the loop keeps going. At end of
                // stream it stops, and length still holds the header value.
                final int read = input.read(packet.data, received, blockLength);
                if (read < 0) {
                    break;
                }
                received += read;
            }
        } catch (IOException _ex) {
        } catch (Exception e) {
        }
    }

    public static final short readShort(final InputStream input) throws IOException {
        // Low byte first: 0x34 then 0x12 gives 0x1234. A -1 from an ended stream sets the high
        // bits, which usually makes a negative length that the check above rejects.
        return (short) (input.read() | input.read() << 8);
    }
}
