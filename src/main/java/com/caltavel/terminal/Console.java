/*
 * Line-oriented text input and output over a swappable InputStream and PrintStream, standard in
 * and out by default. readLine builds each line byte by byte, and readInt and readDouble prompt
 * repeatedly until a line parses. The ended flag set by readLine lets those loops stop at the end
 * of the input instead of prompting forever. Subclasses such as JConsole replace the streams and
 * override quit.
 */
package com.caltavel.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * Console is ideal only for small text input environments.
 * For serious console applications see Terminal and its derived classes.
 *
 */
public class Console {

	private InputStream in;
	private PrintStream out;
	/** Set once a read finds the end of the input, or fails. */
	private boolean ended;

	public Console() {
		this(System.in, System.out);
	}

	public Console(InputStream in, PrintStream out) {
		this.in = in;
		this.out = out;
	}

	public InputStream getInputStream() { return in; }
	public void setInputStream(InputStream in) { this.in = in; }
	public PrintStream getPrintStream() { return out; }
	public void setPrintStream(PrintStream out) { this.out = out; }

  public void clearScreen() { out.println("This console does not support this feature."); }
  public void printString(String s) { out.println(s); }
  public void printString(Object o) { out.println(o); }
  public void printPrompt(String prompt) { out.print(prompt + " "); out.flush(); }
  public boolean isEnded() { return ended; }

  public String readLine() {
    String line = "";
    char ch;
    int c;
    boolean done = false;
    while(!done) {
		 try {
		 	// Each byte is taken as one char; '\r' is dropped and '\n' ends the line, so "ab\r\n"
		 	// reads as "ab". At end of input the text read so far is returned, "" if none, and
		 	// ended stays set for later calls.
		 	c = in.read();
			if(c < 0) done = ended = true;
			else if((ch = (char)c) == '\n') done = true;
			else if(ch != '\r') line += ch;
		 } catch(IOException e) { done = ended = true; }
    }
    return line;
  }

  public String readLine(String prompt) {
    printPrompt(prompt);
    return readLine();
  }

  public int readInt(String prompt) {
    int ret = 0;
    while(true) {
      printPrompt(prompt);
      try {
        ret = Integer.valueOf(readLine().trim()).intValue();
        break;
      } catch(NumberFormatException e) {
        // At the end of the input the question ends with 0.
        if(ended) break;
        out.println("Not an integer. Please try again.");
      }
    }
    return ret;
  }

  public double readDouble(String prompt) {
    double d = 0.0;
    while(true) {
      printPrompt(prompt);
      try {
        // Trimmed, so " 2.5 " parses; forms such as "1e3" and "NaN" are accepted too.
        d = Double.parseDouble(readLine().trim());
        break;
      } catch(NumberFormatException e) {
        if(ended) break;
        out.println("Not a floating point number. Please try again.");
      }
    }
    return d;
  }

	/**
	 * Hook with no effect here; JConsole overrides it.
	 */
	public void quit() {}

  public static void main(String[] args) {
    Console console = new Console();
    String answer = console.readLine("Enter data here: ");
    console.printString(answer);

    answer = console.readLine("A second input line: ");

    int i = console.readInt("Enter a number: ");
    console.printString("Int = " + i);
  }
}
