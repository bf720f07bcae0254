package model;

/**
 * Flags raised by Comm.checkError
 */
public class Instruction {

  // The source file is newer than the executable, and a banner should tell so
  public static boolean sourceFileUpdated, showBanner;
}
