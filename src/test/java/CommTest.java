import static org.junit.jupiter.api.Assertions.*;

import model.Comm;
import model.Instruction;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Comm against the lab machine stand-in (stubs/lab-machine.sh), as gateway and lab machine both
 */
class CommTest {

  static final String ls = System.lineSeparator();

  @BeforeAll
  static void startGdb() {
    // Set before Comm is first used, since Const reads these only once, when it is loaded.
    for(String name : new String[] {"ssh.gateway.host", "ssh.lab.host"}) System.setProperty(name, "127.0.0.1");
    for(String name : new String[] {"ssh.gateway.port", "ssh.lab.port"}) System.setProperty(name, "2222");
    System.setProperty("ssh.user", "lab");
    System.setProperty("ssh.password", "lab");
    // debuginfod is turned off so gdb does not stop at startup to ask about it; -nx skips any init
    // file.
    Comm.sendCommand("gdb -q -nx -iex 'set debuginfod enabled off' -ex 'set prompt (egtapi)\\n'");
    assertTrue(Comm.getResult().contains("gdb -q"));
  }

  @Test
  void shellAnswersThroughGdbAndSendsUnflushedLinesWithTheNext() {
    Comm.sendCommandNoFlush("print 6*7");
    Comm.sendCommand("print 7*8");
    // Two results come back in order: the unflushed command's, then the one sent with it.
    assertTrue(Comm.getResult().contains(" = 42" + ls));
    assertTrue(Comm.getResult().contains(" = 56" + ls));
  }

  @Test
  void ctrlCStopsTheRunningProgramAndTheShellAnswersAgain() throws Exception {
    Comm.sendCommand("file /bin/sleep");
    Comm.getResult();
    long start = System.currentTimeMillis();
    Comm.sendCommand("run 60");
    Thread.sleep(2000);
    Comm.sendCtrlC();
    assertTrue(Comm.getResult().contains("Program received signal SIGINT"));
    // Under 30 s shows that Ctrl-C, not the 60 s sleep, ended the run; the next print proves gdb
    // answers again.
    assertTrue(System.currentTimeMillis() - start < 30_000);
    Comm.sendCommand("print 1+1");
    assertTrue(Comm.getResult().contains(" = 2" + ls));
  }

  @Test
  void oneTimeCommandReturnsItsOutput() {
    assertEquals("a" + ls + "b" + ls, Comm.sendOneTimeCommand("echo a; echo b"));
  }

  @Test
  void checkErrorPicksErrorLinesPassesInfiniteLoopAndFlagsANewerSource() {
    String crash = "Starting program: /bin/a\nProgram received signal SIGSEGV, Segmentation fault.\n0x1 in f ()\n"
        + "Program received signal SIGILL, Illegal instruction.\nProgram received signal SIGTRAP, Trace/breakpoint trap.\n";
    // Only the signal lines survive, rejoined with the platform line separator even though the
    // input uses "\n".
    assertEquals("Program received signal SIGSEGV, Segmentation fault." + ls + "Program received signal SIGILL, Illegal instruction." + ls
        + "Program received signal SIGTRAP, Trace/breakpoint trap." + ls, Comm.checkError(crash));
    assertEquals("infinite-loop", Comm.checkError("infinite-loop"));
    assertNull(Comm.checkError("$1 = 42\n"));
    // Relies on the static flags still being unset, since no other test here calls checkError.
    assertFalse(Instruction.sourceFileUpdated || Instruction.showBanner);
    assertNull(Comm.checkError("warning: Source file is more recent than executable.\n"));
    assertTrue(Instruction.sourceFileUpdated && Instruction.showBanner);
  }
}
