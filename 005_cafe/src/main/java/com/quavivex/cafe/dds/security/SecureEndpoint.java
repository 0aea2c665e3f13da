/*
 * Reader-side security contract: it exposes the endpoint's own reader crypto handle and looks up a
 * matched writer's handle by key.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;

import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;

public interface SecureEndpoint extends SecurityConfig {
    public DatareaderCryptoHandle getReaderCryptoHandle();
    public DatawriterCryptoHandle getWriterCryptoHandle(EntityKey writerId);
}
