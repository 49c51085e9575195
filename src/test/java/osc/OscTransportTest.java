/*
 * Plain JUnit on real datagram sockets, with no Robolectric runner. One test closes a receiver's
 * socket under its running loop; the other lets a second receiver on the same socket become
 * unreachable and be collected.
 */
package osc;

import static org.junit.Assert.assertFalse;

import java.net.DatagramSocket;

import org.junit.Test;

/** The receive loop and the socket under it: a socket may be shared by several transports. */
public class OscTransportTest {

    @Test
    public void aReceiverWhoseSocketIsClosedStopsReceiving() throws Exception {
        DatagramSocket socket = new DatagramSocket();
        OscReceiver receiver = new OscReceiver(socket, 10024);
        receiver.start();
        socket.close();
        // Polls up to 100 × 20 ms, 2 s in all, and stops early once the loop has ended.
        for (int i = 0; i < 100 && receiver.isRunning(); i++) {
            Thread.sleep(20);
        }
        // Read before stop, so the assert reflects the closed socket rather than stop itself.
        boolean running = receiver.isRunning();
        receiver.stop();
        assertFalse(running);
    }

    @Test
    public void aCollectedTransportLeavesTheSharedSocketOpen() throws Exception {
        DatagramSocket socket = new DatagramSocket();
        OscReceiver kept = new OscReceiver(socket, 10024);
        new OscReceiver(socket, 10024);
        // Up to 20 rounds of gc and finalization; a socket closed early ends the loop and fails
        // the assert.
        for (int i = 0; i < 20 && !socket.isClosed(); i++) {
            System.gc();
            System.runFinalization();
            Thread.sleep(20);
        }
        assertFalse(kept.getSocket().isClosed());
        socket.close();
    }
}
