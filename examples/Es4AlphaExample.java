/*
 * The library's start: connects to an Es4Alpha controller (or to the stand-in in stubs/),
 * follows its status, sends each module one request when it comes online, and prints
 * every response and event. Runs until stopped.
 */
import frank.mod.es4alpha.Es4AlphaDipRequest;
import frank.mod.es4alpha.Es4AlphaDopRequest;
import frank.mod.es4alpha.Es4AlphaKbdRequest;
import frank.mod.es4alpha.Es4AlphaLcdRequest;
import frank.mod.es4alpha.Es4AlphaMifareRequest;
import frank.mod.es4alpha.Es4AlphaModDip;
import frank.mod.es4alpha.Es4AlphaModDop;
import frank.mod.es4alpha.Es4AlphaModKbd;
import frank.mod.es4alpha.Es4AlphaModLcd;
import frank.mod.es4alpha.Es4AlphaModOfr;
import frank.mod.es4alpha.Es4AlphaOfrRequest;
import frank.mod.es4alpha.Es4AlphaServer;
import frank.mod.es4alpha.Es4AlphaStatusListener;

public class Es4AlphaExample {

    /**
     * Each time the module reports online, the returned listener prints the name and runs the
     * request again, so a reconnect sends the request once more; offline reports are only printed.
     */
    static Es4AlphaStatusListener whenOnline(String name, Runnable request) {
        return event -> {
            System.out.println(name + (event.isOnline() ? " online" : " offline"));
            if (event.isOnline()) {
                request.run();
            }
        };
    }

    public static void main(String[] args) {
        String peer = args.length > 0 ? args[0] : "127.0.0.1:9000";
        Es4AlphaServer server = Es4AlphaServer.getServer(peer);
        // The server's own status is only printed; the requests to the modules are triggered by
        // each module's status listener below.
        server.addStatusListener(event -> System.out.println("server " + peer + (event.isOnline() ? " online" : " offline")), false);

        Es4AlphaModLcd lcd = Es4AlphaModLcd.getLcd("/P1/LCD", server);
        lcd.setResponseListener(event -> System.out.println("LCD text errno=" + event.errno("text") + " light errno=" + event.errno("light")), false);
        // The request chains two commands, each tagged by the cid before it; the response listener
        // reads errno under those same cid strings "text" and "light", so renaming a cid on one
        // side needs the same change on the other.
        lcd.addStatusListener(whenOnline("LCD", () -> lcd.send(new Es4AlphaLcdRequest().cid("text").putmas(1, 1, "Hello").cid("light").backlight(200, 50))), false);

        Es4AlphaModKbd kbd = Es4AlphaModKbd.getKbd("/P1/KBD", server);
        kbd.setResponseListener(event -> System.out.println("KBD reqkbd errno=" + event.errno("kbd")), false);
        kbd.setEventListener(event -> System.out.println("KBD key " + event.getNo() + " pressed"), false);
        // The key events printed by the listener above are requested here with reqkbd, which is
        // sent each time the keyboard comes online.
        kbd.addStatusListener(whenOnline("KBD", () -> kbd.send(new Es4AlphaKbdRequest().cid("kbd").reqkbd())), false);

        Es4AlphaModDip dip = Es4AlphaModDip.getDip("/P1/DIP", server);
        dip.setResponseListener(event -> System.out.println("DIP reqdip errno=" + event.errno("dip")), false);
        dip.setEventListener(event -> System.out.println("DIP " + event.getNr() + (event.isOn() ? " on" : " off")), false);
        dip.addStatusListener(whenOnline("DIP", () -> dip.send(new Es4AlphaDipRequest().cid("dip").reqdip())), false);

        Es4AlphaModDop dop = Es4AlphaModDop.getDop("/P1/DOP", server);
        dop.setResponseListener(event -> System.out.println("DOP relay 1 on errno=" + event.errno("relay")), false);
        dop.addStatusListener(whenOnline("DOP", () -> dop.send(new Es4AlphaDopRequest().cid("relay").on(1))), false);

        Es4AlphaModOfr ofr = Es4AlphaModOfr.getOfr("/P1/SYCHIP", server);
        ofr.setEventListener(event -> {
            // Events with type "sychip-data" carry the card data, and the card type is printed in
            // hex, so a type of 255 shows as "ff"; every other event type is printed as the errno
            // results for "card" and "read".
            if (event.getEventType().equals("sychip-data")) {
                System.out.println("OFR card uid=" + event.getUid("card") + " type=" + Integer.toHexString(event.getCardType("card")));
            } else {
                System.out.println("OFR waitcard errno=" + event.errno("card") + " read errno=" + event.errno("read"));
            }
        }, false);
        ofr.addStatusListener(whenOnline("OFR", () -> {
            Es4AlphaOfrRequest request = new Es4AlphaOfrRequest();
            // The Mifare builder is created from the OFR request and adds waitcard and read(4) to
            // it, so the send below carries both commands.
            Es4AlphaMifareRequest.createRequest(request).cid("card").waitcard().cid("read").read(4);
            ofr.send(request);
        }), false);
    }
}
