/*
 * Drives one gdb started through Comm, printing each command's result with its checkError verdict,
 * then runs a single separate shell command and exits.
 */
import model.Comm;

/**
 * Example of Comm's caller: starts gdb in the shell with the prompt getResult stops at,
 * sends commands and prints each result with what checkError makes of it.
 */
public class GdbSession {

  public static void main(String[] args) {
    Comm.sendCommand("gdb -q -nx -iex 'set debuginfod enabled off' -ex 'set prompt (egtapi)\\n'");
    Comm.getResult();
    // The last run makes the shell kill itself with SIGSEGV, so checkError has a signal line to
    // report.
    String[] commands = {"print 6*7", "file /bin/sh", "run -c 'kill -SEGV $$'"};
    for(String command : commands) {
      Comm.sendCommand(command);
      String result = Comm.getResult();
      System.out.println("> " + command + System.lineSeparator() + result + "checkError: " + Comm.checkError(result));
    }
    System.out.print(Comm.sendOneTimeCommand("uname -sn"));
    System.exit(0);
  }
}
