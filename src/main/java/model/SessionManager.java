/*
 * Connects twice with the same user and password: first to the gateway, then through a local port
 * that the gateway session forwards to the lab host. The lab machine's session is the only one
 * handed out.
 */
package model;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

/**
 * Two-layer SSH: a session to the gateway forwards a local port to the lab machine, reached by a second session
 */
public class SessionManager {

  private final Session layerTwoSession;

  public SessionManager() throws Exception {
    JSch jsch = new JSch();
    Session layerOneSession = connect(jsch, Const.gatewayHost, Const.gatewayPort);
    // Port 0 lets the forwarding pick a free local port, which it returns.
    int localPort = layerOneSession.setPortForwardingL(0, Const.labHost, Const.labPort);
    layerTwoSession = connect(jsch, "127.0.0.1", localPort);
  }

  private static Session connect(JSch jsch, String host, int port) throws Exception {
    Session session = jsch.getSession(Const.sshUser, host, port);
    session.setPassword(Const.sshPassword);
    session.setConfig("StrictHostKeyChecking", "no");
    session.connect();
    return session;
  }

  public Session getLayerTwoSession() {
    return layerTwoSession;
  }
}
