/*
 * Swing console whose text area feeds a pipe: text sent by the JConsoleArea is written to poIn,
 * whose connected PipedInputStream becomes the Console input, while Console output goes through an
 * autoflushing PrintStream into the area's document. init wires both streams in each constructor,
 * but only the constructor taking a close operation builds the frame that addWindowListener, show
 * and quit use.
 */
package com.caltavel.terminal;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowListener;
import java.io.DataInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class JConsole extends Console {

	PipedOutputStream poIn = new PipedOutputStream();
	JConsoleArea textArea;
	JFrame frame;

	public JConsole() {
		init();
	}

	public JConsole(int closeOp) {
		init();
		frame = new JFrame();
		frame.getContentPane().add(createConsoleScrollPane());
		frame.pack();
		frame.setDefaultCloseOperation(closeOp);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Half the screen each way, e.g. 1920x1080 gives 960x540, then centred.
		frame.setSize((int)screenSize.getWidth()/2, (int)screenSize.getHeight()/2);
		frame.setLocationRelativeTo(null);
	}

	public void addWindowListener(WindowListener l) {
		frame.addWindowListener(l);
	}

	public void show() { frame.show(); }

	protected void init() {
      textArea = new JConsoleArea(new ExtendedConsole() {
         public void send(String s) {
            try { poIn.write(s.getBytes()); } catch(Exception ex) { ex.printStackTrace(); }
         }
		}, 25, 100);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		try {
			// Connects the pipe; until this runs, writes from send fail with an IOException that
			// is only printed.
			setInputStream(new DataInputStream(new PipedInputStream(poIn)));
			this.setPrintStream(new PrintStream(new DocumentOutputStream(
				textArea.getDocument()), true));
		} catch(Exception e) { e.printStackTrace(); }
		textArea.setEditable(true);
	}

  	public void quit() {
    	super.quit();
    	// EXIT_ON_CLOSE frames are disposed; any other frame is only hidden.
    	if(frame.getDefaultCloseOperation() == JFrame.EXIT_ON_CLOSE)
    		frame.dispose();
    	else frame.hide();
  	}

  	public JScrollPane createConsoleScrollPane() {
    	return(new JScrollPane(textArea,
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS));
	}

  public static void main(String[] args) {
	try {
		new JConsole();
	} catch(Exception e) { e.printStackTrace(); }
  }
}
