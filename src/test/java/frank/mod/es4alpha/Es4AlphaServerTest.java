/*
 * Checks Es4AlphaServer against a local Es4AlphaDevice. It tests one server per peer, and status
 * that follows the device closing and returning on the same port, for the server and for a module
 * on it. It also tests that the Es4Alphas command queue survives a failing command and that a null
 * peer is refused.
 */
package frank.mod.es4alpha;

import static frank.mod.es4alpha.Devices.next;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es4alpha.device.Es4AlphaDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class Es4AlphaServerTest {

    @Test
    void followsTheDeviceGoingAwayAndComingBack() throws Exception {
        Es4AlphaDevice device = new Es4AlphaDevice(0, Devices.STATUS);
        int port = device.getPort();
        Es4AlphaServer server = Es4AlphaServer.getServer("127.0.0.1:" + port);
        // getServer returns the same instance for the same peer text.
        assertSame(server, Es4AlphaServer.getServer("127.0.0.1:" + port));
        BlockingQueue<Boolean> states = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> lcdStates = new LinkedBlockingQueue<>();
        server.addStatusListener(event -> states.add(event.isOnline()), false);
        Es4AlphaModLcd.getLcd("/P1/LCD", server).addStatusListener(event -> lcdStates.add(event.isOnline()), false);

        // Each listener first hears offline at registration, then online once connected.
        assertFalse(next(states));
        assertFalse(next(lcdStates));
        assertTrue(next(states));
        assertTrue(next(lcdStates));

        device.close();
        assertFalse(next(states));
        assertFalse(next(lcdStates));

        // A new device on the same port is found again without any call from the test.
        device = new Es4AlphaDevice(port, Devices.STATUS);
        assertTrue(next(states));
        assertTrue(next(lcdStates));
        device.close();
    }

    @Test
    void aFailingCommandLeavesTheQueueRunning() throws Exception {
        BlockingQueue<Boolean> ran = new LinkedBlockingQueue<>();
        // The second command must still run after the first throws.
        Es4Alphas.cmd(() -> { throw new IllegalStateException("failing command"); });
        Es4Alphas.cmd(() -> ran.add(true));
        assertTrue(next(ran));
    }

    @Test
    void aNullPeerIsRejected() {
        assertThrows(NullPointerException.class, () -> Es4AlphaServer.getServer(null));
    }
}
