/*
 * Sends Mifare, DESFire and BDR command chains through one Es4AlphaModOfr connected to a local
 * Es4AlphaDevice. Each test builds a request, checks parts of its XML and sends it. It then
 * expects the next event from the shared queue to carry an ok answer for every cid. Finally it
 * checks that out-of-range arguments are refused with IllegalArgumentException. The connection is
 * made once for the class, and the device is closed after all tests.
 */
package frank.mod.es4alpha;

import static frank.mod.es4alpha.Devices.assertAnswered;
import static frank.mod.es4alpha.Devices.awaitOnline;
import static frank.mod.es4alpha.Devices.next;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es4alpha.device.Es4AlphaDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Implemented so the IO_, KEY_TYPE_ and FREE_ constants can be used unqualified.
 */
class Es4AlphaCardCommandsTest implements Es4AlphaDefines {
    static Es4AlphaDevice device;
    static Es4AlphaModOfr ofr;
    /**
     * Shared by all tests, and each test takes exactly one response, so no test may leave extra
     * responses behind.
     */
    static final BlockingQueue<Es4AlphaModOfr.Event> responses = new LinkedBlockingQueue<>();

    @BeforeAll
    static void connect() throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports.
        device = new Es4AlphaDevice(0, Devices.STATUS);
        BlockingQueue<Boolean> states = new LinkedBlockingQueue<>();
        ofr = Es4AlphaModOfr.getOfr("/P1/SYCHIP", Es4AlphaServer.getServer("127.0.0.1:" + device.getPort()))
                .setEventListener(responses::add, false).addStatusListener(event -> states.add(event.isOnline()), false);
        // Waits until the module reports online before any test sends.
        awaitOnline(states);
    }

    @AfterAll
    static void disconnect() {
        device.close();
    }

    @Test
    void mifareCommands() throws Exception {
        Es4AlphaOfrRequest request = new Es4AlphaOfrRequest();
        // Each cid tags the command that follows it, and answers are looked up by those tags.
        Es4AlphaMifareRequest.createRequest(request).cid("wait").waitcard(true).cid("halt").halt().cid("cd").cd(1, true)
                .cid("key").setTemporaryKey(255, "FFFFFFFFFFFF", false).cid("read").read(4).cid("write").write(5, "0011");
        // Directory 255 is accepted, while 256 and -1 are refused below, so the range is 0 to 255.
        assertTrue(request.toString().contains("<do-set-tempkey cmdtok=\"key\" directory=\"255\" key=\"FFFFFFFFFFFF\" knr=\"0\" type=\"mif\"/>"));
        ofr.send(request);
        assertAnswered(next(responses), "wait", "halt", "cd", "key", "read", "write");

        Es4AlphaMifareRequest mifare = Es4AlphaMifareRequest.createRequest(new Es4AlphaOfrRequest());
        assertThrows(IllegalArgumentException.class, () -> mifare.setTemporaryKey(256, "FF", true));
        assertThrows(IllegalArgumentException.class, () -> mifare.setTemporaryKey(-1, "FF", true));
    }

    @Test
    void desfireCommands() throws Exception {
        String key = "00112233445566778899AABBCCDDEEFF";
        Es4AlphaOfrRequest request = new Es4AlphaOfrRequest();
        Es4AlphaDesfireRequest.createRequest(request).cid("wait").waitcard().cid("cd").cd("01-02-03", 1)
                .cid("read").read(1, 0, 16, IO_FULL_CRYPTO).cid("write").write(1, "A0", 0).cid("commit").commitTransaction()
                .cid("format").format().cid("version").cardVersion().cid("free").showFree().cid("dirs").showDirs()
                .cid("files").showFiles().cid("attributes").showAttributes(1)
                .cid("mkdir").mkDir("04-05-06", FREE_LISTING, 3, KEY_TYPE_AES)
                .cid("mkfile").mkFile(2, 32, IO_CHECKED, 1, 2, 3, 4).cid("info").keyInfo()
                .cid("cardkey").setCardKey(1, key).cid("dirkey").setKeyOfDir(2, key, null)
                .cid("temp").setTemporaryKey(0, KEY_TYPE_DES3, key, "01-02-03", null, "77");
        String sent = request.toString();
        assertTrue(sent.contains("mode=\"02-83\""), sent);
        assertTrue(sent.contains("access=\"34-12\""), sent);
        assertTrue(sent.contains("cmdtok=\"cardkey\" knr=\"64\""), sent);
        // A null old key is sent as the new key again, so old and new carry the same value.
        assertTrue(sent.contains("<do-set-key cmdtok=\"dirkey\" knr=\"2\" new=\"" + key + "\" old=\"" + key + "\"/>"), sent);
        assertTrue(sent.contains("div-av2=\"77\" key=\"" + key + "\" knr=\"0\" type=\"des3\""), sent);
        ofr.send(request);
        assertAnswered(next(responses), "wait", "cd", "read", "write", "commit", "format", "version", "free", "dirs",
                "files", "attributes", "mkdir", "mkfile", "info", "cardkey", "dirkey", "temp");

        Es4AlphaDesfireRequest desfire = Es4AlphaDesfireRequest.createRequest(new Es4AlphaOfrRequest());
        // A Mifare key type is refused for a DESFire temporary key.
        assertThrows(IllegalArgumentException.class, () -> desfire.setTemporaryKey(0, KEY_TYPE_MIF, key, "01", null, null));
    }

    @Test
    void bdrCommands() throws Exception {
        Es4AlphaOfrRequest request = new Es4AlphaOfrRequest();
        Es4AlphaBdrRequest.createRequest(request).cid("reader").setReaderID(255).cid("cd").cd("Name")
                .cid("read").read(1, 0, 64).cid("write").write(1, "A0B1", 2);
        ofr.send(request);
        assertAnswered(next(responses), "reader", "cd", "read", "write");

        Es4AlphaBdrRequest bdr = Es4AlphaBdrRequest.createRequest(new Es4AlphaOfrRequest());
        // Reader ids follow the same 0 to 255 range.
        assertThrows(IllegalArgumentException.class, () -> bdr.setReaderID(256));
        assertThrows(IllegalArgumentException.class, () -> bdr.setReaderID(-1));
    }
}
