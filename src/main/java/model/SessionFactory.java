/*
 * Creates the SessionManager lazily under a lock; if connecting throws, the field stays null and
 * the next call tries again.
 */
package model;

/**
 * Holds the one SessionManager, connected on first use
 */
public class SessionFactory {

  private static SessionManager sessionManager;

  public static synchronized SessionManager getSessionManager() throws Exception {
    if(sessionManager == null) sessionManager = new SessionManager();
    return sessionManager;
  }
}
