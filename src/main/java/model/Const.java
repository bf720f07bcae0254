/*
 * Collects the update server addresses and SSH endpoints. Each value is read from a system
 * property once, when the class is first initialized, so those properties must be set before
 * anything uses Const.
 */
package model;

/**
 * Constants: build version, update server and SSH settings (overridable by system properties)
 */
public class Const {

  // Version of this build
  public static final int buildVersion = 1;

  // Update server
  private static final String updateUrl = System.getProperty("update.url", "https://www.software.example/");
  public static final String updaterCurrentVersionUrl = updateUrl + "version";
  public static final String updateDir = updateUrl + "update/";
  public static final String updateJarFileName = "app.jar";
  public static final String updateJarFileNameNew = "app-new.jar";

  // SSH: the gateway (layer one) and the lab machine behind it (layer two)
  public static final String gatewayHost = System.getProperty("ssh.gateway.host", "www.software.example");
  public static final int gatewayPort = Integer.getInteger("ssh.gateway.port", 22);
  public static final String labHost = System.getProperty("ssh.lab.host", "lab.software.example");
  public static final int labPort = Integer.getInteger("ssh.lab.port", 22);
  public static final String sshUser = System.getProperty("ssh.user", "");
  public static final String sshPassword = System.getProperty("ssh.password", "");
}
