package print.report;

import encoding.Charsets;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Writer that encodes characters into a fixed 8192-byte buffer. Raw command bytes go into the same
 * buffer, so text and commands leave in the order they were written.
 */
final class EncodingWriter extends Writer {

	private OutputStream out;
	private CharsetEncoder encoder;
	private ByteBuffer buffer;
	private final Object lock;

	public EncodingWriter(OutputStream outStream, String inputCharset) {
		this(outStream, Charsets.charsetFor(inputCharset).newEncoder());
	}

	public EncodingWriter(OutputStream outStream, CharsetEncoder enc) {
		super(new Object());
		this.lock = super.lock;
		this.out = outStream;
		this.encoder = enc;
		// Characters that cannot be mapped are replaced instead of raising an error, so a single
		// character cannot stop a print.
		enc.onMalformedInput(CodingErrorAction.REPLACE);
		enc.onUnmappableCharacter(CodingErrorAction.REPLACE);
		this.buffer = ByteBuffer.allocate(8192);
	}

	private void ensureOpen() throws IOException {
		if (encoder == null) throw new IOException("Writer is closed");
	}

	private void flushBuffer(boolean flushOut) throws IOException {
		synchronized (lock) {
			ensureOpen();

			int position = buffer.position();
			if (position > 0) {
				buffer.flip();
				out.write(buffer.array(), buffer.arrayOffset(), position);
				buffer.clear();
			}

			if (flushOut) out.flush();
		}
	}

	private void encodeChars(CharBuffer toEncode) throws IOException {
		ensureOpen();
		synchronized (lock) {
			for (;;) {
				// When the buffer is full it is flushed and encoding goes on where it stopped.
				// Because endOfInput is false, every call is treated as part of one continuous
				// text.
				CoderResult cr = encoder.encode(toEncode, buffer, false);
				if (cr.isOverflow()) {
					// buffer full, so:
					flushBuffer(false);
				} else {
					if (cr.isError()) cr.throwException();
					break;
				}
			}
		}
	}
	
	/**
	 * Writes raw bytes to the buffer without encoding them. It is up to the caller
	 * to know whether the array is raw or already character encoded.
	 * @param toByteArray
	 * @throws IOException
	 */
	public void writeBytes(byte[] toByteArray) throws IOException {
		writeBytes(toByteArray, 0, toByteArray.length);
	}
	
	/**
	 * Writes raw bytes to the buffer without encoding them. It is up to the caller
	 * to know whether the array is raw or already character encoded.
	 * @param toByteArray
	 * @param offset
	 * @param length
	 * @throws IOException
	 */
	public void writeBytes(byte[] toByteArray, int offset, int length) throws IOException {
		ensureOpen();
		synchronized (lock) {
			int copied = 0;
			// Bytes longer than the space left are split across buffer flushes without being
			// encoded.
			while (length > 0) {
				// Make sure there is space in main buffer for the control codes
				int maxFill = buffer.remaining();
				if (length > maxFill) {
					if (maxFill > 0) {
						// Don't copy if there is no space to do so
						buffer.put(toByteArray, offset + copied, maxFill);
						copied += maxFill;
						length -= maxFill;
					}
					flushBuffer(false);
				} else {
					// Here there is enough space
					buffer.put(toByteArray, offset + copied, length);
					copied += length;
					length = 0;
				}
			}
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			// The null encoder marks the writer as closed, so calling close again does nothing and
			// any other call throws.
			if (encoder != null) {
				flushBuffer(true);
				out.close();
				out = null;
				encoder = null;
				buffer=null;
			}
		}
	}

	@Override
	public void flush() throws IOException {
		flushBuffer(true);
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Wrap the input characters and encode them into the buffer
		CharBuffer in = CharBuffer.wrap(cbuf, off, len);
		encodeChars(in);
	}
}
