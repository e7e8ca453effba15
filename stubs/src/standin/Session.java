// Stand-in for the OFS gateway network (loopback only): not part of the client.
package standin;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * One client connection: XMPP stream with required STARTTLS, SASL ANONYMOUS, resource binding
 * and session, as Smack 3.2.1 uses them; then IQs go to the service handlers, messages are routed.
 */
public class Session implements Runnable
{
  private static final AtomicInteger M_Counter = new AtomicInteger();
  private static final String M_SaslNS = "urn:ietf:params:xml:ns:xmpp-sasl";

  private final StandInNetwork m_Net;
  private final SSLContext m_TLS;
  private Socket m_Socket;
  private Reader m_In;
  private Writer m_Out;
  private String m_Domain;
  private String m_Node;
  private volatile String m_Jid;
  private boolean m_Secure;
  private boolean m_Authed;

  Session(StandInNetwork net, Socket s, SSLContext tls)
  {
    m_Net = net;
    m_Socket = s;
    m_TLS = tls;
  } // --- end of Session() ---

  /** The bound full JID, or null before binding. */
  public String getJid()
  {
    return m_Jid;
  } // --- end of getJid() ---

  @Override
  public void run()
  {
    try
    {
      open();
      XmlPullParser p = parser();
      while (true)
      {
        int ev = p.next();
        if (ev == XmlPullParser.END_DOCUMENT) break;
        // An end tag at depth 1 is the client's closing stream tag, and this stub just closes the
        // socket without sending a closing stream tag of its own, unlike an XMPP server following
        // RFC 6120, which closes its side of the stream too.
        if (ev == XmlPullParser.END_TAG && p.getDepth() == 1) break;
        if (ev != XmlPullParser.START_TAG) continue;
        if (p.getDepth() == 1)
        {
          streamStart(p);
          continue;
        }
        Element e = readElement(p);
        String name = e.getName();
        if (name.equals("starttls"))
        {
          write("<proceed xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"/>");
          SSLSocket ssl = (SSLSocket) m_TLS.getSocketFactory().createSocket(
            m_Socket, m_Socket.getInetAddress().getHostAddress(), m_Socket.getPort(), true);
          ssl.setUseClientMode(false);
          ssl.startHandshake();
          m_Socket = ssl;
          m_Secure = true;
          open();
          p = parser();
        }
        else if (name.equals("auth"))
        {
          if (!m_Secure || !"ANONYMOUS".equals(e.attributeValue("mechanism")))
          {
            // Only ANONYMOUS is offered, and only after STARTTLS. An auth attempt on a plain
            // stream gets invalid-mechanism here, where RFC 6120 defines encryption-required for
            // that case. The stream stays open so the client can retry.
            write("<failure xmlns=\"" + M_SaslNS + "\"><invalid-mechanism/></failure>");
            continue;
          }
          m_Node = "anon" + M_Counter.incrementAndGet();
          m_Authed = true;
          write("<success xmlns=\"" + M_SaslNS + "\"/>");
          p = parser();
        }
        else if (name.equals("iq")) iq(e);
        else if (name.equals("message")) message(e);
        // presence and anything else: ignored
      }
    }
    catch (Exception e)
    {
      // connection ended
    }
    finally
    {
      close();
    }
  } // --- end of run() ---

  private void open() throws Exception
  {
    m_In = new InputStreamReader(m_Socket.getInputStream(), StandardCharsets.UTF_8);
    m_Out = new OutputStreamWriter(m_Socket.getOutputStream(), StandardCharsets.UTF_8);
  } // --- end of open() ---

  private XmlPullParser parser() throws Exception
  {
    XmlPullParser p = new MXParser();
    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    p.setInput(m_In);
    return p;
  } // --- end of parser() ---

  private void streamStart(XmlPullParser p)
  {
    String to = p.getAttributeValue("", "to");
    if (to != null && !to.isEmpty()) m_Domain = to;
    if (m_Domain == null) m_Domain = m_Net.getStore().m_OFSDomain;
    StringBuilder sb = new StringBuilder(512);
    sb.append("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\" ");
    sb.append("xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"").append(m_Domain);
    sb.append("\" id=\"s").append(M_Counter.incrementAndGet()).append("\" version=\"1.0\">");
    sb.append("<stream:features>");
    if (!m_Secure)
    {
      sb.append("<starttls xmlns=\"urn:ietf:params:xml:ns:xmpp-tls\"><required/></starttls>");
    }
    else if (!m_Authed)
    {
      sb.append("<mechanisms xmlns=\"" + M_SaslNS + "\"><mechanism>ANONYMOUS</mechanism>");
      sb.append("</mechanisms>");
    }
    else
    {
      sb.append("<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/>");
      sb.append("<session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>");
    }
    sb.append("</stream:features>");
    write(sb.toString());
  } // --- end of streamStart() ---

  private static Element readElement(XmlPullParser p) throws Exception
  {
    String ns = p.getNamespace();
    Element e = DocumentHelper.createElement(
      "jabber:client".equals(ns) ? QName.get(p.getName()) : QName.get(p.getName(), ns));
    for (int i = 0; i < p.getAttributeCount(); i++)
    {
      e.addAttribute(p.getAttributeName(i), p.getAttributeValue(i));
    }
    while (true)
    {
      int ev = p.next();
      if (ev == XmlPullParser.START_TAG) e.add(readElement(p));
      else if (ev == XmlPullParser.TEXT) e.addText(p.getText());
      else if (ev == XmlPullParser.END_TAG) return e;
      else if (ev == XmlPullParser.END_DOCUMENT) throw new java.io.EOFException();
    }
  } // --- end of readElement() ---

  private void iq(Element iq) throws Exception
  {
    String type = iq.attributeValue("type");
    if (!"get".equals(type) && !"set".equals(type)) return;   // results and errors: nothing to do
    Element child = iq.elements().isEmpty() ? null : iq.elements().get(0);
    String cName = child == null ? "" : child.getName();
    String cNS = child == null ? "" : child.getNamespaceURI();
    Element rep = DocumentHelper.createElement("iq");
    rep.addAttribute("id", iq.attributeValue("id"));
    rep.addAttribute("type", "result");
    if (m_Jid != null) rep.addAttribute("to", m_Jid);
    rep.addAttribute("from", iq.attributeValue("to") == null ? m_Domain : iq.attributeValue("to"));

    if (cName.equals("bind") && m_Authed)
    {
      String res = child.elementTextTrim("resource");
      if (res == null || res.isEmpty()) res = "vsc" + M_Counter.incrementAndGet();
      m_Jid = m_Node + "@" + m_Domain + "/" + res;
      rep.addAttribute("to", m_Jid);
      rep.addElement(QName.get("bind", cNS)).addElement(QName.get("jid", cNS)).setText(m_Jid);
    }
    else if (cName.equals("session") && m_Authed)
    {
      // nothing to set up: the session is the bound resource, answered by the empty result
    }
    else if (cName.equals("query") && cNS.equals("jabber:iq:roster") && "get".equals(type))
    {
      // Every roster get is answered with an empty roster and no roster push ever follows.
      // Presence is never broadcast or answered either, unlike a full XMPP server.
      rep.addElement(QName.get("query", cNS));
    }
    else if (m_Jid != null && m_Net.handler(cName, opcode(child)) != null)
    {
      Request req = new Request(cName, opcode(child), child, m_Jid, rep.attributeValue("from"),
                                iq.attributeValue("id"), this, m_Net);
      try
      {
        rep.add(m_Net.dispatch(req));
      }
      catch (Fault f)
      {
        rep.addAttribute("type", "error");
        String op = req.repOpcode != null ? req.repOpcode
                                          : req.opcode.replaceFirst("^REQ_", "REP_");
        Element body = DocumentHelper.createElement(QName.get(cName, cNS));
        Msg.field(body, "opcode", op);
        Msg.field(body, "errcode", Integer.toString(f.m_Code));
        Msg.field(body, "errmsg", f.getMessage());
        rep.add(body);
      }
      catch (RuntimeException re)
      {
        re.printStackTrace();
        rep.addAttribute("type", "error");
        Element body = DocumentHelper.createElement(QName.get(cName, cNS));
        Msg.field(body, "opcode", req.repOpcode != null ? req.repOpcode : req.opcode);
        Msg.field(body, "errcode", "500");
        Msg.field(body, "errmsg", "stand-in failure: " + re);
        rep.add(body);
      }
    }
    else
    {
      rep.addAttribute("type", "error");
      if (child != null) rep.add(child.createCopy());
      Element err = rep.addElement("error").addAttribute("code", "501")
                       .addAttribute("type", "cancel");
      err.addElement(QName.get("feature-not-implemented", "urn:ietf:params:xml:ns:xmpp-stanzas"));
    }
    write(rep.asXML());
  } // --- end of iq() ---

  private static String opcode(Element child)
  {
    return child == null ? null : child.elementTextTrim("opcode");
  } // --- end of opcode() ---

  private void message(Element msg)
  {
    String to = msg.attributeValue("to");
    if (to == null || m_Jid == null) return;
    msg.addAttribute("from", m_Jid);
    m_Net.send(to, msg.asXML());
  } // --- end of message() ---

  /** Pings the client once it is bound. */
  void ping()
  {
    if (m_Jid == null) return;
    write("<iq type=\"get\" id=\"ping" + M_Counter.incrementAndGet() + "\" from=\"" + m_Domain
          + "\" to=\"" + m_Jid + "\"><ping xmlns=\"urn:xmpp:ping\"/></iq>");
  } // --- end of ping() ---

  /** Writes raw XML to this client. */
  public synchronized void write(String xml)
  {
    try
    {
      m_Out.write(xml);
      m_Out.flush();
    }
    catch (Exception e)
    {
      close();
    }
  } // --- end of write() ---

  public void close()
  {
    m_Net.ended(this);
    try { m_Socket.close(); } catch (Exception e) { }
  } // --- end of close() ---
} // --- end of Session ---
