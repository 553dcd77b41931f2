/*
 * Connects LCD, keypad, DIP, relay (DOP) and card-reader modules to one local Es4AlphaDevice
 * through a server whose address carries a path. It then checks each module's requests, answers
 * and device events. Every listener feeds its own blocking queue, and tests take items with
 * Devices.next, so each event is expected only on the queue of the module it names. Documents
 * pushed with device.push arrive unrequested: dest documents as answers and event documents as
 * events, each naming its module by an SA or DA path. Connection happens once for the class and
 * waits until every module is online.
 */
package frank.mod.es4alpha;

import static frank.mod.es4alpha.Devices.assertAnswered;
import static frank.mod.es4alpha.Devices.awaitOnline;
import static frank.mod.es4alpha.Devices.next;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es4alpha.device.Es4AlphaDevice;
import frank.lib.Xml100Lib;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Es4AlphaModulesTest {
    static Es4AlphaDevice device;
    static Es4AlphaServer server;
    static Es4AlphaModLcd lcd;
    static Es4AlphaModKbd kbd;
    static Es4AlphaModDip dip;
    static Es4AlphaModDop dop;
    static Es4AlphaModOfr ofr;
    /**
     * Kept as a field, unlike the other status queues, because a test reads the relay's later
     * status changes from it.
     */
    static final BlockingQueue<Boolean> dopStates = new LinkedBlockingQueue<>();
    static final BlockingQueue<Es4AlphaModLcd.Event> lcdResponses = new LinkedBlockingQueue<>();
    static final BlockingQueue<Es4AlphaModKbd.Event> kbdResponses = new LinkedBlockingQueue<>();
    static final BlockingQueue<Es4AlphaModKbd.Event> kbdEvents = new LinkedBlockingQueue<>();
    static final BlockingQueue<Es4AlphaModDip.Event> dipResponses = new LinkedBlockingQueue<>();
    static final BlockingQueue<Es4AlphaModDip.Event> dipEvents = new LinkedBlockingQueue<>();
    static final BlockingQueue<Es4AlphaModDop.Event> dopResponses = new LinkedBlockingQueue<>();
    static final BlockingQueue<Es4AlphaModOfr.Event> ofrEvents = new LinkedBlockingQueue<>();

    @BeforeAll
    static void connect() throws Exception {
        device = new Es4AlphaDevice(0, Devices.STATUS);
        // The "/es4-appl" after the port becomes the request path the device sees.
        server = Es4AlphaServer.getServer("127.0.0.1:" + device.getPort() + "/es4-appl");
        BlockingQueue<Boolean> lcdStates = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> kbdStates = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> dipStates = new LinkedBlockingQueue<>();
        BlockingQueue<Boolean> ofrStates = new LinkedBlockingQueue<>();
        // Each listener setter and addStatusListener returns the module, so the calls chain.
        lcd = Es4AlphaModLcd.getLcd("/P1/LCD", server).setResponseListener(lcdResponses::add, false)
                .addStatusListener(event -> lcdStates.add(event.isOnline()), false);
        kbd = Es4AlphaModKbd.getKbd("/P1/KBD", server).setResponseListener(kbdResponses::add, false)
                .setEventListener(kbdEvents::add, false).addStatusListener(event -> kbdStates.add(event.isOnline()), false);
        dip = Es4AlphaModDip.getDip("/P1/DIP", server).setResponseListener(dipResponses::add, false)
                .setEventListener(dipEvents::add, false).addStatusListener(event -> dipStates.add(event.isOnline()), false);
        dop = Es4AlphaModDop.getDop("/P1/DOP", server).setResponseListener(dopResponses::add, false)
                .addStatusListener(event -> dopStates.add(event.isOnline()), false);
        ofr = Es4AlphaModOfr.getOfr("/P1/SYCHIP", server).setEventListener(ofrEvents::add, false)
                .addStatusListener(event -> ofrStates.add(event.isOnline()), false);
        awaitOnline(lcdStates);
        awaitOnline(kbdStates);
        awaitOnline(dipStates);
        awaitOnline(dopStates);
        awaitOnline(ofrStates);
    }

    @AfterAll
    static void disconnect() {
        device.close();
    }

    /**
     * Builds a status event that sets only the DOP function of P1 to the given st value.
     */
    static String status(String dopState) {
        return "<event type=\"status\"><syla name=\"S1\"><pic name=\"P1\" padr=\"4\"><func name=\"DOP\" st=\""
                + dopState + "\"/></pic></syla></event>";
    }

    @Test
    void modulesFollowTheirStatusUnderTheirPath() throws Exception {
        // The same path on the same server gives back the same module, and a path already held by
        // another module type is refused.
        assertSame(dop, Es4AlphaModDop.getDop("/P1/DOP", server));
        assertThrows(IllegalArgumentException.class, () -> Es4AlphaModLcd.getLcd("/P1/DOP", server));
        assertEquals("/es4-appl", device.target); // the path given after the port

        // The first pushed status must come out as offline and the next as online.
        device.push(status("off"));
        assertFalse(next(dopStates));
        device.push(status("on"));
        assertTrue(next(dopStates));
    }

    @Test
    void lcdRequestsAndDocumentsAreAnswered() throws Exception {
        // The name given to the request comes back from the answer's getName.
        lcd.send(new Es4AlphaLcdRequest("hello").cid("cursor").cursor(true, true)
                .cid("light").backlight(0, 255).cid("text").putmas(2, 3, "Hi"));
        Es4AlphaModLcd.Event event = next(lcdResponses);
        assertAnswered(event, "cursor", "light", "text");
        assertEquals("hello", event.getName());
        assertTrue(event.toString().contains("TEXT=\".Hi.\""));

        // A ready DOM document can be sent instead of a request object and is answered the same
        // way.
        lcd.send(Xml100Lib.newDocumentUTF8("<dest><lcd-request><do-cursor cmdtok=\"off\" CURS=\"off\"/></lcd-request></dest>"));
        assertAnswered(next(lcdResponses), "off");

        // Both backlight arguments must lie in 0 to 255.
        assertThrows(IllegalArgumentException.class, () -> new Es4AlphaLcdRequest().backlight(256, 0));
        assertThrows(IllegalArgumentException.class, () -> new Es4AlphaLcdRequest().backlight(0, -1));
    }

    @Test
    void resultsAreReadByCid() throws Exception {
        // Only the putmas command carries a result; the cursor command has none.
        device.push("<dest func=\"LCD\" SA=\"/P1/LCD\"><lcd-request><do-cursor cmdtok=\"none\"/>"
                + "<do-putmas cmdtok=\"bad\"><result errno=\"158\" cause=\"arg\" pos=\"x\"/></do-putmas></lcd-request></dest>");
        Es4AlphaModLcd.Event event = next(lcdResponses);
        // A command with no result reads as E_UNPROCESSED with a null cause.
        assertEquals(Es4AlphaDefines.E_UNPROCESSED, event.errno("none"));
        assertNull(event.cause("none"));
        assertEquals(Es4AlphaDefines.E_ARGUMENT_VALUE, event.errno("bad"));
        assertEquals("arg", event.cause("bad"));
        // With an int default, the attribute is read as a number and "x" falls back to -1; with a
        // null default, the raw text comes back.
        assertEquals(-1, event.result("bad", "pos", -1));
        assertEquals("x", event.result("bad", "pos", null));
        // A cid that is not in the answer is an error, not a default.
        assertThrows(IllegalArgumentException.class, () -> event.errno("missing"));
    }

    @Test
    void keypadRequestsAndKeyPresses() throws Exception {
        kbd.send(new Es4AlphaKbdRequest().cid("req").reqkbd().cid("unl").unldia());
        Es4AlphaModKbd.Event response = next(kbdResponses);
        assertAnswered(response, "req", "unl");
        // An answer with no kbd element gives -1 and null for the key fields.
        assertEquals(-1, response.getNo());
        assertNull(response.getKTyp());

        // Key presses pushed by the device reach the event listener, not the response listener.
        device.push("<event type=\"kbd-pressed\" DA=\"/P1/KBD\"><kbd kscd=\"7\" ktyp=\"1\" scancode=\"1C\"/></event>");
        Es4AlphaModKbd.Event key = next(kbdEvents);
        assertEquals(7, key.getNo());
        assertEquals("1", key.getKTyp());
        assertEquals("1C", key.getScanCode());
        // A log element before kbd does not hide the key data.
        device.push("<event type=\"kbd-pressed\" DA=\"/P1/KBD\"><log i=\"7\" c=\"2\"/><kbd kscd=\"5\" ktyp=\"1\"/></event>");
        assertEquals(5, next(kbdEvents).getNo());
    }

    @Test
    void dipRequestsAndChanges() throws Exception {
        dip.send(new Es4AlphaDipRequest().cid("req").reqdip().cid("get").getdip());
        Es4AlphaModDip.Event response = next(dipResponses);
        assertAnswered(response, "req", "get");
        // Likewise, a DIP answer without a dip element reads as number -1 and off.
        assertEquals(-1, response.getNr());
        assertFalse(response.isOn());

        device.push("<event type=\"dip-change\" DA=\"/P1/DIP\"><dip nr=\"3\" st=\"on\"/></event>");
        Es4AlphaModDip.Event change = next(dipEvents);
        assertEquals(3, change.getNr());
        assertTrue(change.isOn());
        device.push("<event type=\"dip-change\" DA=\"/P1/DIP\"><dip nr=\"3\" st=\"off\"/></event>");
        assertFalse(next(dipEvents).isOn());
        // Whitespace, a log element and swapped attribute order still give dip 1 on.
        device.push("<event type=\"dip-change\" DA=\"/P1/DIP\">\n <log i=\"8\" c=\"2\"/><dip st=\"on\" nr=\"1\"/></event>");
        change = next(dipEvents);
        assertEquals(1, change.getNr());
        assertTrue(change.isOn());
    }

    @Test
    void relayRequestsAndDocumentsAreAnswered() throws Exception {
        dop.send(new Es4AlphaDopRequest().cid("on").on(1).cid("off").off(2).cid("pulse").pulse(3, 10, 20)
                .cid("high").hpeak(4, 5).cid("low").lpeak(5, 6));
        Es4AlphaModDop.Event event = next(dopResponses);
        assertAnswered(event, "on", "off", "pulse", "high", "low");
        // The pulse arguments appear as NR, T0 and T1 in the echoed answer.
        assertTrue(event.toString().contains("<do-putdop NR=\"3\" T0=\"10\" T1=\"20\" cmd=\"PULSE\" cmdtok=\"pulse\">"));

        dop.send(Xml100Lib.newDocumentUTF8("<dest><dop-request><do-putdop cmdtok=\"doc\" cmd=\"ON\" NR=\"8\"/></dop-request></dest>"));
        assertAnswered(next(dopResponses), "doc");
    }

    @Test
    void cardReaderResponsesAndCardData() throws Exception {
        ofr.send(new Es4AlphaOfrRequest().cid("wait").waitcard().cid("halt").halt().cid("power").power(true)
                .cid("trace").trace(2).cid("keys").reloadKeys());
        // The card reader has no response listener, so answers to its requests arrive on the event
        // queue.
        Es4AlphaModOfr.Event response = next(ofrEvents);
        assertAnswered(response, "wait", "halt", "power", "trace", "keys");
        // Without card data, the answer gives card type 0, -1 for the counts and null for the
        // lists.
        assertEquals(0, response.getCardType("wait"));
        assertEquals(-1, response.getCount("wait"));
        assertEquals(-1, response.getFree("wait"));
        assertNull(response.getDirs("wait"));
        assertNull(response.getFiles("wait"));

        // The next event taken below must be the sychip-data one, so this answer, whose result
        // sits outside its command, is expected not to reach ofrEvents.
        device.push("<dest func=\"SYCHIP\" SA=\"/P1/SYCHIP\"><ofr-request><do-waitcard cmdtok=\"s\"/>"
                + "<result errno=\"0\" cause=\"sended\"/></ofr-request></dest>");
        device.push("<event type=\"sychip-data\" DA=\"/P1/SYCHIP\"><ofr-request><do-waitcard cmdtok=\"card\">"
                + "<result errno=\"0\" ctyp=\"0344\" sn=\"04-11-22-33\" data=\"A0B1\" count=\"42\" version=\"04-01-01\""
                + " memory=\"00-10-00\" dirs=\"01-02-03-00-00-01\" files=\"03-01-02\"/></do-waitcard></ofr-request></event>");
        Es4AlphaModOfr.Event card = next(ofrEvents);
        assertEquals("sychip-data", card.getEventType());
        assertEquals(Es4AlphaDefines.CARDTYPE_DESFIRE, card.getCardType("card"));
        assertEquals("04-11-22-33", card.getUid("card"));
        assertEquals("A0B1", card.getData("card"));
        assertEquals(42, card.getCount("card"));
        assertEquals("04-01-01", card.getVersion("card"));
        // The memory value 00-10-00 reads as a free count of 0x1000.
        assertEquals(0x1000, card.getFree("card"));
        // The six bytes of dirs are split into three-byte ids, and both the ids and the file
        // numbers are expected in ascending order, not the order sent.
        assertArrayEquals(new String[] {"00-00-01", "01-02-03"}, card.getDirs("card"));
        assertArrayEquals(new int[] {1, 2, 3}, card.getFiles("card"));
    }
}
