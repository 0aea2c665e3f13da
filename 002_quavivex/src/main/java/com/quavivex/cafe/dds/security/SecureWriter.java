/*
 * Contract for a writer endpoint that carries cryptography handles: its own writer handle, plus a
 * matching reader handle looked up by remote reader GUID.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;

public interface SecureWriter extends SecureEntity {

    DatawriterCryptoHandle getCryptoHandle();

    DatareaderCryptoHandle getRemoteReaderCryptoHandle(GUID_t readerGUID);

}
