/*
 * Declares a security configuration that also hands out crypto handles: one for the data writer,
 * and one for each data reader, looked up by that reader's key.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;

import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;

public interface CryptoHandleSource extends SecurityConfig {

	DatawriterCryptoHandle getDatawriterCryptoHandle();

	DatareaderCryptoHandle getDatareaderCryptoHandle(EntityKey _readerKey);

}
