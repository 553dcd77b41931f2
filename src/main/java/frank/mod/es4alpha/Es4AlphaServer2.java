/*
 * Keeps one client connection, given as ip:port[/cmd], to a remote endpoint that exchanges XML
 * documents over HTTP. All instances share one selector thread, started in the static block. The
 * inner worker W drives a state machine: 0 connect, 1 waiting for the connect to finish, 2 status
 * requested, 3 online. Calls from user threads (write, addStatusListener) are wrapped as Runnables
 * and queued on commandPipe, so they run on the selector thread. Incoming messages become
 * Documents: a status event replaces modsDoc and pushes on/off state to modules registered under
 * matching paths, other events are routed by DA, and acks by SA.
 */
package frank.mod.es4alpha;

import frank.lib.ConcurrentObject;
import frank.lib.HttpObject;
import frank.lib.Xml100Lib;
import frank.lib.net.AbstractSelectorWorker4;
import frank.lib.net.ChannelReceiverHttp;
import frank.lib.net.SelectorCommandPipe;
import frank.lib.net.SelectorConnectWorker;
import frank.lib.net.SelectorExecuter4;
import frank.lib.net.SelectorTransmitter;
import frank.lib.xml100.Xml100s;

import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

//proceso:
//  <user> ---> W.commandPipe ---> hilo del selector ---> statusReceived(...)
public final class Es4AlphaServer2 extends Es4AlphaServer {
    public static String DEFAULT_HTTPCMD = "/es4-appl";
    public static String DEFAULT_URLCMD = DEFAULT_HTTPCMD;
    
    /**
     * Used only to reach the static sayState methods of Es4Alphas.
     */
    private static final Es4Alphas alphas;
    /**
     * Passed to toArray so listener entries come out as a Map.Entry array, a snapshot that is
     * independent of later changes to statusListeners.
     */
    private static final Map.Entry[] EMPTY_ENTRIES=new Map.Entry[0];
    
    /**
     * Holds the selector and its executor, shared by every instance and set once in the static
     * block.
     */
    public static class Z {
        public static Selector SEL=null;
        public static SelectorExecuter4 X4=null;
    }
    
    /**
     * The constructor replaces both when the name carries a path after the port.
     */
    private String HTTPCMD=DEFAULT_HTTPCMD, URLCMD=HTTPCMD;
    private final ConcurrentHashMap<String, Es4AlphaModul> modules=new ConcurrentHashMap<>();
    private String NAME=null;
    private W worker=null;
    private Es4AlphaServer2 self=this;
    /**
     * Replaced on each status event and read back by statusReceived.
     */
    private ConcurrentObject<Document> modsDoc=new ConcurrentObject();  //documento XML de estado de los modulos

    static{
        // The static block runs before any constructor, so Z.SEL exists by the time a W builds its
        // commandPipe on it.
        Z.X4=new SelectorExecuter4().start(); //un solo selector compartido por todos los workers
        Z.SEL=Z.X4.getSelector();
        SERVER_THREAD=Z.X4.getThread();
        alphas=new Es4Alphas();
    }

    //name: <ip>:<port>[/<httpcmd>]
    Es4AlphaServer2(String name){
        NAME=name;
        String[] parts=name.split(":");
        String ip=parts[0];
        int slash=parts[1].lastIndexOf("/");
        int port;
        if(slash<0)port=Integer.parseInt(parts[1]);
        else{
            port=Integer.parseInt(parts[1].substring(0, slash));
            HTTPCMD=parts[1].substring(slash);
            URLCMD=HTTPCMD;
        }
        worker=new W(ip, port);
    }

    void startConnect(){}

    /**
     * The listener is not added here but queued, and takes effect once the selector thread runs
     * the command.
     */
    @Override public Es4AlphaServer2 addStatusListener(Es4AlphaStatusListener listener, boolean swing){
        worker.addStatusListener(listener, swing);
        return this;
    }

    @Override public Es4AlphaServer write(Document doc){
        worker.userWrite(doc);
        return this;
    }

    public class W extends AbstractSelectorWorker4 {
        String ip=null;
        int port=0;
        SelectorCommandPipe commandPipe=new SelectorCommandPipe(Z.SEL, this);
        HashMap<Es4AlphaStatusListener, Boolean> statusListeners=new HashMap<>();
        /**
         * 0 connect, 1 connect pending, 2 status requested, 3 online.
         */
        int state=0;
        /**
         * Null until newSocket succeeds; sendDoc writes on whatever key holds.
         */
        SelectionKey key=null;
        SelectorConnectWorker connectWorker=new SelectorConnectWorker();
        SelectorTransmitter transmitter=new SelectorTransmitter();
        ChannelReceiverHttp receiver=new ChannelReceiverHttp();
        
        W(String ip0, int port0){
            ip=ip0; port=port0;
        }

        /**
         * A failed connect drops back to state 0, so the next poll opens a new socket. On success
         * the status request moves the state to 2.
         */
        @Override public boolean doConnectEvent(SelectionKey key0){
            Es4AlphaServer.checkThread();
            this.checkKey(key, key0);
            if(!connectWorker.doConnectEvent(key0)){ setState(0); return false; }
            if(connectWorker.isConnected())sendStatusRequest();
            return true;
        }

        @Override public boolean doPoll(SelectionKey key0){
            Es4AlphaServer.checkThread();
            // Polls can arrive for either the command pipe's key or the socket's key, so the check
            // uses the matching one.
            if(key0.channel() instanceof Pipe.SourceChannel)this.checkKey(commandPipe.KEY, key0);
            else this.checkKey(key, key0);
            
            switch(state){
                //---------------------------------------------
                case 0: //connect
                key=connectWorker.newSocket(ip, port, Z.SEL, this);
                // A null key leaves the state at 0, so a later poll tries again.
                if(key==null)break;
                if(connectWorker.isConnected())sendStatusRequest();
                else setState(1);
                break;
                //---------------------------------------------
                default:
                // A key that has been closed or cancelled sends the worker back to state 0 to
                // reconnect.
                if(!key.isValid())setState(0);
            }
            return true;
        }

        @Override public boolean doReadEvent(SelectionKey key0){
            Es4AlphaServer.checkThread();
            // Readable data on the pipe means a queued command, which runs here on the selector
            // thread.
            if(key0.channel() instanceof Pipe.SourceChannel){
                this.checkKey(commandPipe.KEY, key0);
                ((Runnable)commandPipe.poll()).run();
                return true;
            }
            this.checkKey(key, key0);
            if(!receiver.doReadEvent(key0))return false;
            HttpObject httpRead=receiver.H1();
            // Only part of a message has arrived; the receiver keeps the bytes until it is
            // complete.
            if(httpRead==null)return true; //no hay un mensaje completado
            
            docReceived(Xml100Lib.newDocument(httpRead.BB, httpRead.HL, httpRead.CL), httpRead);
            return true;
        }
        
        @Override public boolean doWriteEvent(SelectionKey key0){
            Es4AlphaServer.checkThread();
            this.checkKey(key, key0);
            return transmitter.doWriteEvent(key0);
        }

        //estado 3 = online; avisa a los listeners solo cuando cambia
        void setState(int value){
            boolean stg0=state==3;
            state=value;
            boolean stg1=state==3;
            if(stg1!=stg0){
                alphas.sayState(stg1, self, statusListeners.entrySet().toArray(EMPTY_ENTRIES));
                if(stg0)for(Es4AlphaModul alpha : modules.values())alpha.ST(false);
            }
        }
        
        void addStatusListener(Es4AlphaStatusListener l, boolean swing){
            // Runs on the selector thread, so the plain HashMap is only touched there. The new
            // listener is told the current state at once.
            class StatusListenerRegistration implements Runnable {
                Es4AlphaStatusListener listener=null;
                boolean swing=false;
                public void run(){
                    Es4AlphaServer.checkThread();
                    statusListeners.put(listener, swing);
                    alphas.sayState((state==3), self, listener, swing);
                }
            }
            StatusListenerRegistration slr=new StatusListenerRegistration();
            slr.listener=l;
            slr.swing=swing;
            worker.commandPipe.add(slr);
        }
        
        void userWrite(Document docRequest){
            // Queued so that sendDoc and the transmitter are only used from the selector thread.
            class WriteTask implements Runnable {
                Document doc=null;
                public void run(){ Es4AlphaServer.checkThread(); sendDoc(doc); }
            }
            WriteTask wt=new WriteTask();
            wt.doc=docRequest;
            worker.commandPipe.add(wt);
        }

        void sendDoc(Document docRequest){
            HttpObject ob=Xml100s.docRequest(docRequest, HTTPCMD, URLCMD);
            transmitter.write(key, new byte[][]{ob.BB0,ob.BB1});
        }
        
        void sendStatusRequest(){
            // State 2 is set first so the reply's status event moves it to 3.
            setState(2);
            Document docRequest=Xml100Lib.newDocument("request-status");
            sendDoc(docRequest);
        }
        
        void docReceived(Document doc, HttpObject http){
            Element root=doc.getDocumentElement();
            // Any root other than "event" is treated as an acknowledgement.
            if(root.getNodeName().equals("event"))eventReceived(root, http);
            else ackReceived(root, http);
        }

        void eventReceived(Element root, HttpObject http){
            if(root.getAttribute("type").equals("status")){
                // Stored before notifying, because statusReceived reads modsDoc rather than its
                // argument.
                modsDoc.set(root.getOwnerDocument());
                setState(3);
                statusReceived(root);
                return;
            }
            // Other events go to the module registered under the DA attribute. With no match the
            // event is dropped.
            Es4AlphaModul module=modules.get(root.getAttribute("DA"));
            if(module!=null)module.serverRead(root.getOwnerDocument(), http);
        }
        
        void ackReceived(Element root, HttpObject http){
            Es4AlphaModul module=modules.get(root.getAttribute("SA"));
            if(module!=null)module.serverRead(root.getOwnerDocument(), http);
        }

    }//W
    
    /**
     * putIfAbsent makes a second registration of the same name return the first module when the
     * classes match. It throws when they differ, for example a name first taken by class A and
     * then offered with class B.
     */
    @Override public Es4AlphaModul register(String name, Es4AlphaModul modul){
        Es4AlphaModul modul0=modules.putIfAbsent(name, modul);
        if(modul0==null)return modul;
        if(modul0.getClass()!=modul.getClass())throw new IllegalArgumentException("Modul name="+name+" already registered: class="+modul0.getClass());
        return modul0;
    }

    //recorre el documento de estado y avisa a los modulos registrados
    void statusReceived(Element root){
        NodeList list=modsDoc.get().getDocumentElement().getChildNodes();
        for(int n=0; n<list.getLength(); ++n)
        if(list.item(n) instanceof Element)sayState((Element)list.item(n), "", null,null,null);
    }
    
    /**
     * Example: <syla name="S"><pic name="p" padr="P"><func name="f" st="on"/></pic></syla>. The
     * syla adds nothing to the path; the pic gives "/p" with pic="P"; the func gives "/p/f", so
     * the module "/p/f" gets ST(true,"S","P","f"). Any st other than "on" is false. The context is
     * passed down by value, so siblings do not see each other's values.
     */
    void sayState(Element root, String path, String syla, String pic, String func){
        //recupera contexto de <syla>, <pic> y <func>
        String name0=root.getNodeName();
        if(name0.equals("syla"))syla=root.getAttribute("name");
        if(name0.equals("pic"))pic=root.getAttribute("padr"); //toma el padr en vez de name
        if(name0.equals("func"))func=root.getAttribute("name");
   
        if(!name0.equals("syla")){
            path+="/"+root.getAttribute("name");
            Es4AlphaModul modul=modules.get(path); //path es el nombre con que se registro el modulo
            if(modul!=null)modul.ST(root.getAttribute("st").equals("on"), syla, pic, func);
        }
        
        NodeList eventList=root.getChildNodes();
        for(int n=0; n<eventList.getLength(); ++n)
            if(eventList.item(n) instanceof Element)
                sayState((Element)eventList.item(n), path, syla,pic,func);
    }
    
}
