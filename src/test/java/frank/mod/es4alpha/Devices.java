/*
 * Shared helpers for the es4alpha tests: the status file the device answers with, a bounded wait
 * on listener queues, and a check that commands were answered.
 */
package frank.mod.es4alpha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: where the device stand-in finds its status, and waiting for what listeners queue. */
final class Devices {
    static final String STATUS = "stubs/es4alpha-status.xml";

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // Twenty seconds bounds each wait, so a lost event fails the test instead of hanging it.
        T item = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull(item, "nothing arrived");
        return item;
    }

    static void awaitOnline(BlockingQueue<Boolean> states) throws InterruptedException {
        // Discards offline reports until the first online one.
        while (!next(states)) {
            // offline at registration
        }
    }

    static void assertAnswered(Es4AlphaModulEvent event, String... cids) {
        for (String cid : cids) {
            assertEquals(0, event.errno(cid), cid);
            assertEquals("ok", event.cause(cid), cid);
        }
    }
}
