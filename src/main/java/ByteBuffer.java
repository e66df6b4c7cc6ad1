import java.io.ByteArrayOutputStream;

/*
 * A byte array output stream whose array is handed out as it is and whose size can be set.
 */
public final class ByteBuffer
extends ByteArrayOutputStream {
	public ByteBuffer() {
	}

	public ByteBuffer(int capacity) {
		super(capacity);
	}

	public final byte[] getBuffer() {
		return this.buf;
	}

	public final void setSize(int size) {
		if (size > this.buf.length) {
			byte[] grown = new byte[size];
			System.arraycopy(this.buf, 0, grown, 0, this.count);
			this.buf = grown;
		}
		this.count = size;
	}
}
