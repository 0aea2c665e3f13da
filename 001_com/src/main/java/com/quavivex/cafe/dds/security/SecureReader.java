/*
 * Contract for secure readers: returns the reader's own crypto handle and looks up the handle held
 * for a matched remote writer, which the volatile message cache uses when crypto tokens arrive.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;

public interface SecureReader extends PropertyProvider {
	public DatareaderCryptoHandle getReaderCryptoHandle();
	public DatawriterCryptoHandle getRemoteWriterCryptoHandle(final GUID_t aWriter);
}
