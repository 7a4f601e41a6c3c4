package com.caltavel.terminal;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Appends what is written to the end of a Document. The bytes are decoded in the platform's
 * charset, the one JConsole's PrintStream encodes with; a character split over two writes is
 * decoded whole.
 */
class DocumentOutputStream extends OutputStream {
	private Document doc;
	private CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
	/** The bytes of an unfinished character. */
	private byte[] pending = new byte[0];

	DocumentOutputStream(Document doc) {
		this.doc = doc;
	}

	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		ByteBuffer bytes = ByteBuffer.allocate(pending.length + len);
		bytes.put(pending).put(b, off, len).flip();
		CharBuffer chars = CharBuffer.allocate((int) (bytes.remaining() * decoder.maxCharsPerByte()) + 1);
		decoder.decode(bytes, chars, false);
		pending = new byte[bytes.remaining()];
		bytes.get(pending);
		try {
			doc.insertString(doc.getLength(), chars.flip().toString(), null);
		} catch (BadLocationException e) {
			throw new IOException(e);
		}
	}
}
