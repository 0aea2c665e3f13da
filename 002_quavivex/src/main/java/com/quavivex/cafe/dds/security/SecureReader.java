/*
 * Secure reading endpoint that exposes its own crypto handle and, by GUID, a matched remote
 * writer's handle.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;

public interface SecureReader extends SecureEntity {
	DatareaderCryptoHandle getCryptoHandle();
	DatawriterCryptoHandle getRemoteWriterCryptoHandle(GUID_t guid);
}
