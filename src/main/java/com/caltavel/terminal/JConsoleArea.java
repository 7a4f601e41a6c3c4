package com.caltavel.terminal;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;

/**
 * The text area of JConsole. What the user types after the last output is sent, on Enter, to the
 * console as one line; output appended to the document is never sent.
 */
class JConsoleArea extends JTextArea {
	private static final long serialVersionUID = 1L;

	private ExtendedConsole sink;
	/** Where the line being typed starts: the end of the last output. */
	private volatile int inputStart = 0;
	/** True while the user's own text goes into the document. */
	private boolean typing = false;

	JConsoleArea(ExtendedConsole sink, int rows, int cols) {
		super(rows, cols);
		this.sink = sink;
		((DefaultCaret) getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				if (!typing) {
					inputStart = e.getDocument().getLength();
				} else if (e.getOffset() < inputStart) {
					inputStart += e.getLength();
				}
			}
			public void removeUpdate(DocumentEvent e) {
				if (e.getOffset() < inputStart) {
					inputStart = Math.max(e.getOffset(), inputStart - e.getLength());
				}
			}
			public void changedUpdate(DocumentEvent e) {
			}
		});
		getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "send-line");
		getActionMap().put("send-line", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				sendLine();
			}
		});
	}

	public void replaceSelection(String content) {
		typing = true;
		try {
			super.replaceSelection(content);
		} finally {
			typing = false;
		}
	}

	protected void sendLine() {
		Document doc = getDocument();
		try {
			int end = doc.getLength();
			String line = doc.getText(inputStart, end - inputStart);
			doc.insertString(end, "\n", null);
			sink.send(line + "\n");
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
}
