// Stands in for the integration server's API so that these services run here.
package com.wm.util.coder;

import com.wm.util.Values;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns byte arrays into streams and back, so that byte-array encoding and decoding run through
 * the subclass's stream encode and decode.
 */
public abstract class Coder {
	public abstract void encode(OutputStream out, Values v) throws IOException;

	public abstract Values decode(InputStream in) throws IOException;

	public byte[] encodeToBytes(Values v) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encode(out, v);
		return out.toByteArray();
	}

	public Values decodeFromBytes(byte[] b) throws IOException {
		return decode(new ByteArrayInputStream(b));
	}
}
