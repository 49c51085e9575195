/*
 * Checks that SendThread refuses a packet when its queue stays full. The sender's send blocks on a
 * latch and holds the thread, so the queue behind it fills, and the next enqueue must return
 * false.
 */
package app.network3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import osc.OscSender;

public class SendThreadTest {

    @Test
    public void queueFullForTheWholeWaitRefusesThePacket() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // A send that hangs, so the queue behind it stays full.
        OscSender stuck = new OscSender(null, null, 10024) {
            @Override
            public void sendPacket(DatagramPacket p) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        };
        SendThread sender = new SendThread(stuck);
        DatagramPacket packet = new DatagramPacket(new byte[1], 1);
        try {
            // One packet is taken into the hanging send, 200 fill the queue.
            for (int i = 0; i <= 200; i++) {
                assertTrue(sender.enqueue(packet));
            }
            // This enqueue finds the queue full for its whole wait and gets false instead of
            // blocking.
            assertFalse(sender.enqueue(packet));
        } finally {
            // Frees the blocked send and interrupts the thread so that it does not outlive the
            // test.
            release.countDown();
            sender.interrupt();
        }
    }
}
