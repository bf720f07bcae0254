/*
 * Wraps the layer-two SSH session from SessionFactory in two ways. One shell channel is opened
 * once in the static initializer and shared by every caller, while each sendOneTimeCommand call
 * uses its own exec channel. Commands go out through ps, and getResult then reads the shell's
 * reply through scanner up to the "(egtapi)" prompt line, so each send should be followed by
 * getResult. checkError inspects such text for signal lines and may set flags on Instruction.
 */
package model;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelShell;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Scanner;

/**
 * Two-way Comm class that handles SSH Tunnel's input and output
 */
public class Comm {

  // Two-way communication
  private static PrintStream ps;
  private static Scanner scanner;
  private static InputStream input;

  // Initialize communication settings
  static {
    try {
      // Open a channel
      ChannelShell shell = (ChannelShell) SessionFactory.getSessionManager().getLayerTwoSession().openChannel("shell");
      // A dumb terminal type keeps the output as plain lines that getResult can compare with the
      // prompt.
      shell.setPtyType("dumb");

      // For retrieving inputs
      input = shell.getInputStream();
      // The streams are taken before connect so no early output is missed.
      scanner = new Scanner(input);

      // For sending outputs
      OutputStream outputStream = shell.getOutputStream();
      ps = new PrintStream(outputStream);

      // Connect to stream
      shell.connect();
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  /**
   * Send a command to the shell
   *
   * @param message Input message
   */
  public static void sendCommand(String message) {
    try {
      // The newline ends the command line for the shell.
      ps.print(message + "\n");
      ps.flush();
    } catch (Exception e) {
      System.out.println("sendCommand(): " + e.getMessage());
    }
  }

  /**
   * Send a command to the shell without flushing the stream
   *
   * @param message Input message
   */
  public static void sendCommandNoFlush(String message) {
    try {
      // Without a flush, the text may stay buffered until a later flush, letting several commands
      // go out together.
      ps.print(message + "\n");
    } catch (Exception e) {
      System.out.println("sendCommand(): " + e.getMessage());
    }
  }

  /**
   * Press Ctrl-C
   */
  public static void sendCtrlC() {
    try {
      // Byte 3 is the control character a terminal sends for Ctrl-C, interrupting the running
      // command.
      ps.write(3);
      ps.flush();
    } catch (Exception e) {
      System.out.println("sendCtrlC(): " + e.getMessage());
    }
  }

  /**
   * Send a one-time command (No input allowed)
   *
   * @param command Put your command to be executed
   * @return The result of the command
   */
  public static String sendOneTimeCommand(String command) {
    StringBuilder stringBuilder = new StringBuilder();

    try {
      // Open a channel and execute a command
      ChannelExec channelExec = (ChannelExec) SessionFactory.getSessionManager().getLayerTwoSession().openChannel("exec");
      // A separate exec channel keeps this command's output off the shared shell stream.
      channelExec.setCommand(command);
      InputStream inputStream = channelExec.getInputStream();

      // Connect to get the result
      channelExec.connect();
      Scanner outputScanner = new Scanner(inputStream);
      // Reads until the exec stream ends, rejoining lines with the platform separator.
      while(outputScanner.hasNext()) {
        stringBuilder.append(outputScanner.nextLine());
        stringBuilder.append(System.lineSeparator());
      }
      channelExec.disconnect();
    } catch(Exception e) {
      // On failure, whatever output was read so far is still returned.
      System.out.println(e.getMessage());
    }

    // Return whatever output was collected
    return stringBuilder.toString();
  }

  /**
   * Get the output of the last command, up to the "(egtapi)" prompt
   *
   * @return The result of a user command, or "infinite-loop" if reading fails
   */
  public static String getResult() {
    try {
      StringBuilder buildResult = new StringBuilder();
      String line = "";

      // Get the result
      while(scanner.hasNextLine()) {
        line = scanner.nextLine();

        // Stop at the prompt
        if(line.equals("(egtapi)")) break;
        buildResult.append(line).append(System.lineSeparator());
      }

      return buildResult.toString();
    } catch(Exception e) {
      // Reading the output failed
      return "infinite-loop";
    }
  }

  /**
   * Extract gdb error lines from a result
   *
   * @param result Output of a command
   * @return The error lines, "infinite-loop", or null if there is no error
   */
  public static String checkError(String result) {

    // If reading the result failed
    if(result.equals("infinite-loop")) {
      // The read-failure sentinel passes through unchanged.
      return "infinite-loop";
    }

    // Get error from gdb
    if(result.contains("SIGILL") || result.contains("trap") || result.contains("SIGSEGV")) {
      // Print everything that contains the above words
      Scanner scanner = new Scanner(result);
      StringBuilder builder = new StringBuilder();

      // Check every line, searching for the error messages
      while(scanner.hasNextLine()) {
        String line = scanner.nextLine();
        // Matches are substrings, so a line such as "Program received signal SIGSEGV" is kept and
        // lines without the words are dropped.
        if(line.contains("SIGILL") || line.contains("trap") || line.contains("SIGSEGV")) {
          builder.append(line);
          builder.append(System.lineSeparator());
        }
      }
      scanner.close();
      return builder.toString();
    }

    // If the source file is newer than the executable
    if(result.contains("Source file is more recent than executable")) {
      // Reached only when no signal line matched, since that case returned above.
      Instruction.sourceFileUpdated = true;
      Instruction.showBanner = true;
    }
    // null means no error was found.
    return null;
  }

}
