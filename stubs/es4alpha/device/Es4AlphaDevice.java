/*
 * A plain stand-in for the Es4Alpha controller, the device this project has not got.
 * It does only what the client in frank.mod.es4alpha needs of a device: it answers
 * <request-status/> with the status document of a file, answers every other request
 * with the same document, each command carrying <result errno="0" cause="ok"/>, and
 * sends the events it is given (a line on its standard input, or push) to every client.
 */
package es4alpha.device;

import frank.lib.HttpObject;
import frank.lib.IoLib;
import frank.lib.Xml100Lib;
import frank.lib.net.ChannelReceiverHttp;
import frank.lib.xml100.Xml100s;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Es4AlphaDevice {
    private final byte[] status;
    private final ServerSocketChannel listener = ServerSocketChannel.open();
    private final List<SocketChannel> clients = new CopyOnWriteArrayList<>();
    /** The path of the last request received. */
    public volatile String target;

    public Es4AlphaDevice(int port, String statusFile) throws IOException {
        status = Files.readAllBytes(Paths.get(statusFile));
        listener.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(this::accept, "Es4AlphaDevice");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() throws IOException {
        return ((InetSocketAddress) listener.getLocalAddress()).getPort();
    }

    private void accept() {
        try {
            while (true) {
                SocketChannel client = listener.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "Es4AlphaDevice-client");
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException closed) {
            // the listener was closed
        }
    }

    private void serve(SocketChannel client) {
        ChannelReceiverHttp receiver = new ChannelReceiverHttp();
        while (receiver.readChannel(client)) {
            HttpObject http = receiver.H1();
            if (http != null) {
                target = http.FILENAME;
                send(client, answer(Xml100Lib.newDocument(http.BB, http.HL, http.CL)));
            }
        }
        clients.remove(client);
        IoLib.close(client);
    }

    private Document answer(Document request) {
        if (Xml100Lib.getCmd(request).equals("request-status")) {
            return Xml100Lib.newDocument(status);
        }
        Xml100Lib.listAll(request.getDocumentElement(), node -> {
            if (node instanceof Element && node.getNodeName().matches("(do|show|set|bdr)-.*")) {
                node.appendChild(Xml100Lib.newElement(request, "result", "errno", "0", "cause", "ok"));
            }
        });
        return request;
    }

    private void send(SocketChannel client, Document doc) {
        HttpObject http = Xml100s.docResponse(doc);
        synchronized (client) {
            try {
                client.write(new ByteBuffer[] {ByteBuffer.wrap(http.BB0), ByteBuffer.wrap(http.BB1)});
            } catch (IOException gone) {
                IoLib.close(client);
            }
        }
    }

    /** Sends the XML document to every connected client; false if it does not parse. */
    public boolean push(String xml) {
        Document doc = Xml100Lib.newDocumentUTF8(xml);
        if (doc == null) {
            return false;
        }
        for (SocketChannel client : clients) {
            send(client, doc);
        }
        return true;
    }

    /** Closes the listener and every connection: the device goes away. */
    public void close() {
        IoLib.close(listener);
        for (SocketChannel client : clients) {
            IoLib.close(client);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        Es4AlphaDevice device = new Es4AlphaDevice(port, args.length > 1 ? args[1] : "stubs/es4alpha-status.xml");
        System.out.println("Es4AlphaDevice stand-in on 127.0.0.1:" + device.getPort() + "; type an event document, one a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, IoLib.UTF8()));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(device.push(line.trim()) ? "sent" : "not an XML document");
            }
        }
        Thread.currentThread().join(); // no more input: go on serving
    }
}
