package com.quatalor.core.utilities.dns;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Sends one UDP datagram and waits for the reply.
 */
public final class UDPClient {

    private UDPClient() {}

    /**
     * Sends data from local (any port if null) to remote and returns the first datagram that comes
     * back, at most max bytes. endTime is a System.currentTimeMillis() deadline.
     */
    public static byte[] sendrecv(SocketAddress local, SocketAddress remote, byte[] data, int max, long endTime)
            throws IOException {
        DatagramSocket socket = local == null ? new DatagramSocket() : new DatagramSocket(local);
        try {
            socket.connect(remote);
            socket.send(new DatagramPacket(data, data.length));
            long timeout = endTime - System.currentTimeMillis();
            if (timeout <= 0)
                throw new SocketTimeoutException();
            socket.setSoTimeout((int) timeout);
            DatagramPacket packet = new DatagramPacket(new byte[max], max);
            socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } finally {
            socket.close();
        }
    }
}
