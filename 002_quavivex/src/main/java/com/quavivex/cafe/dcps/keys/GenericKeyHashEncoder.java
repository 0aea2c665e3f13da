/*
 * Builds an instance handle for a sample by running encode commands that write its key fields into
 * a CDR stream, then keeps those bytes or hashes them with MD5, depending on their length and on
 * configuration.
 */
package com.quavivex.cafe.dcps.keys;

import com.quavivex.cafe.ddsi.utils.CDROutputStream;
import com.quavivex.cafe.ddsi.utils.MD5Engine;
import com.quavivex.cafe.utils.DDSConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

public class GenericKeyHashEncoder<T> implements KeyHashEncoder<T> {

	private List<EncodeCommand>	program;
	private DDSConfiguration	conf;

	public GenericKeyHashEncoder(List<EncodeCommand> commands, DDSConfiguration conf) {
		this.program = commands;
		this.conf = conf;
	}

	@Override
	@SuppressWarnings("resource")
	public InstanceHandleImpl encode(T object) {
		CDROutputStream os = new CDROutputStream();
		InputStream is = null;
		try {
			for (EncodeCommand c : program) {
				if (! c.execute(os, object))
					throw new RuntimeException("Unable to encode key");
			}
			ChannelBuffer b = os.getBuffer();
			// Example: 20 readable bytes give 16, which is at most 16, so the raw bytes are kept
			// unless KEY_HASH_ALWAYS_MD5 is set; 21 bytes are hashed with MD5 over the readable
			// range.
			if (b.readableBytes() - 4 <= 16 && ! conf.KEY_HASH_ALWAYS_MD5.value)
				return new InstanceHandleImpl(is = os.create_input_stream());
			else
				return new InstanceHandleImpl(MD5Engine.digest(b.array(), b.arrayOffset() + b.readerIndex(), b.readableBytes()));
		} catch (Exception ite) {
			throw new RuntimeException("Unable to encode key", ite);
		} finally {
			// Runs on success and on failure; an IOException here replaces the result or any
			// earlier exception with a RuntimeException.
			try {
				os.close();
				if (is != null)
					is.close();
			} catch (IOException ioe) {
				throw new RuntimeException("Encoding key : problem closing streams", ioe);
			}
		}
	}

}
