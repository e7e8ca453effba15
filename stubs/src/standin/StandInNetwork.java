// Stand-in for the OFS gateway network (loopback only): not part of the client.
// One process serves the OFS gateway and the SDS, DHT and PKS services over XMPP with STARTTLS.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.dom4j.Element;

public class StandInNetwork
{
  public static final String M_KeyStorePass = "changeit";

  private final Store m_Store;
  private final SSLContext m_TLS;
  private final Map<String, Handler> m_Handlers = new ConcurrentHashMap<String, Handler>();
  private final List<ServerSocket> m_Listeners = new ArrayList<ServerSocket>();
  private final List<Session> m_Sessions = new CopyOnWriteArrayList<Session>();
  private volatile boolean m_Running;

  public StandInNetwork(Store store, File keyStore) throws Exception
  {
    m_Store = store;
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keyStore))
    {
      ks.load(in, M_KeyStorePass.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, M_KeyStorePass.toCharArray());
    m_TLS = SSLContext.getInstance("TLS");
    m_TLS.init(kmf.getKeyManagers(), null, null);
  } // --- end of StandInNetwork() ---

  /** Usage: StandInNetwork SEED.xml KEYSTORE.p12 */
  public static void main(String[] args) throws Exception
  {
    StandInNetwork net = launch(new File(args.length > 0 ? args[0] : "stubs/seed.xml"),
                                new File(args.length > 1 ? args[1] : "stubs/standin.p12"), false);
    System.out.println("Stand-in network listening on 127.0.0.1 ports " + net.m_Store.m_Ports);
    // Only here: in a test JVM, standard input carries the test runner's own commands.
    Thread console = new Thread(() -> PaymentService.orderConsole(net), "standin-orders");
    console.setDaemon(true);
    console.start();
    Thread.currentThread().join();   // the listeners are daemon threads: serve until killed
  } // --- end of main() ---

  /** Loads the seed, registers every service and listens (on free ports if freePorts). */
  public static StandInNetwork launch(File seed, File keyStore, boolean freePorts)
    throws Exception
  {
    Store store = Store.load(seed);
    StandInNetwork net = new StandInNetwork(store, keyStore);

    // --- Services: each service file registers its requests here, one line each ---
    OfsService.register(net);
    SafeService.register(net);
    PaymentService.register(net);
    PksService.register(net);
    PublisherService.register(net);
    // --- end of services ---

    List<Integer> ports = new ArrayList<Integer>();
    for (Integer p : store.m_Ports) ports.add(freePorts ? 0 : p);
    net.start(ports);
    return net;
  } // --- end of launch() ---

  public Store getStore()
  {
    return m_Store;
  } // --- end of getStore() ---

  /** Registers the handler of one request: service element (vsc_ofs, ...) and REQ_ opcode. */
  public void register(String element, String opcode, Handler h)
  {
    m_Handlers.put(element + "/" + opcode, h);
  } // --- end of register() ---

  public Handler handler(String element, String opcode)
  {
    return m_Handlers.get(element + "/" + opcode);
  } // --- end of handler() ---

  /** Listens on 127.0.0.1 at each port (0: any free one); the store's ports become the bound ones. */
  public void start(List<Integer> ports) throws Exception
  {
    m_Running = true;
    m_Store.m_Ports.clear();
    for (Integer port : ports)
    {
      final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
      m_Listeners.add(ss);
      m_Store.m_Ports.add(ss.getLocalPort());
      Thread t = new Thread(new Runnable()
      {
        @Override
        public void run()
        {
          while (m_Running)
          {
            try
            {
              Socket s = ss.accept();
              Session sess = new Session(StandInNetwork.this, s, m_TLS);
              m_Sessions.add(sess);
              new Thread(sess, "standin-session").start();
            }
            catch (Exception e)
            {
              if (m_Running) e.printStackTrace();
            }
          }
        } // --- end of run() ---
      }, "standin-accept-" + ss.getLocalPort());
      t.setDaemon(true);
      t.start();
    }
    // As XMPP servers do, each bound client is pinged now and then (XEP-0199). Smack 3.2.1 can
    // miss the wake-up that ends its writer at disconnect; its reader then waits for a stanza.
    Thread pinger = new Thread(() -> {
      while (m_Running)
      {
        try { Thread.sleep(1000L); } catch (InterruptedException ie) { return; }
        for (Session s : m_Sessions) s.ping();
      }
    }, "standin-ping");
    pinger.setDaemon(true);
    pinger.start();
  } // --- end of start() ---

  /** Closes the listeners and every session. */
  public void stop()
  {
    m_Running = false;
    for (ServerSocket ss : m_Listeners)
    {
      try { ss.close(); } catch (Exception e) { }
    }
    m_Listeners.clear();
    for (Session s : m_Sessions) s.close();
  } // --- end of stop() ---

  void ended(Session s)
  {
    m_Sessions.remove(s);
  } // --- end of ended() ---

  /**
   * Delivers a message stanza to every bound session whose full or bare JID is toJid.
   * Returns the number of sessions reached; undelivered messages are printed.
   */
  public int send(String toJid, String messageXml)
  {
    int n = 0;
    for (Session s : m_Sessions)
    {
      String jid = s.getJid();
      if (jid == null) continue;
      if (jid.equals(toJid) || jid.substring(0, jid.indexOf('/')).equals(toJid))
      {
        s.write(messageXml);
        n++;
      }
    }
    if (n == 0) System.out.println("Undelivered message to " + toJid + ": " + messageXml);
    return n;
  } // --- end of send() ---

  /** Runs the handler of a service request under the store's lock; returns the reply body. */
  Element dispatch(Request req) throws Fault
  {
    Handler h = handler(req.service, req.opcode);
    if (h == null) throw new Fault(501, "unknown request " + req.opcode);
    synchronized (m_Store)
    {
      Element rep = h.handle(req);
      if (rep == null) throw new Fault(500, "no reply for " + req.opcode);
      return rep;
    }
  } // --- end of dispatch() ---
} // --- end of StandInNetwork ---
