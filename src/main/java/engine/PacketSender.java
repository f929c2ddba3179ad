/*
 * Sends packets on its own thread. enqueue appends to a Vector and wakes the loop, which writes
 * each packet as a 4-byte header (id, then length, each split by GameUtil.lowByte and highByte)
 * followed by length data bytes. The thread starts in the constructor, and shutdown lets it drain
 * the queue before it exits.
 */
package engine;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import struct.Packet;

// Background thread that writes queued packets to the stream
public final class PacketSender extends Thread {

    private DataOutputStream out;
    private Vector queue;
    private boolean running;

    public PacketSender(OutputStream os) {
        out = new DataOutputStream(os);
        queue = new Vector();
        queue.removeAllElements();
        running = true;
        start();
    }

    public final synchronized void shutdown() {
        running = false;
        notify();
    }

    public final synchronized void enqueue(Packet packet) {
        if (packet == null) {
            return;
        }
        queue.addElement(packet);
        notify();
    }

    /**
     * run holds the monitor except while inside wait, so enqueue blocks while a packet is being
     * written. A packet whose send throws is still removed, and after shutdown the second empty
     * check ends the loop.
     */
    public final synchronized void run() {
        while (running || !queue.isEmpty()) {
            if (queue.isEmpty()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            if (queue.isEmpty()) {
                break;
            }
            try {
                sendPacket((Packet) queue.firstElement());
            } catch (Exception dropped) {
            }
            queue.removeElementAt(0);
        }
    }

    private synchronized void sendPacket(Packet packet) {
        if (out == null || packet == null) {
            return;
        }
        try {
            byte[] header = new byte[4];
            header[0] = GameUtil.lowByte((short) packet.id);
            header[1] = GameUtil.highByte((short) packet.id);
            header[2] = GameUtil.lowByte(packet.length);
            header[3] = GameUtil.highByte(packet.length);
            out.write(header);
            if (packet.length > 0) {
                out.write(packet.data, 0, packet.length);
            }
            out.flush();
            notify();
        } catch (IOException failed) {
        }
    }
}
