package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.struct.GUID_t;

import org.omg.dds.security.DatareaderCryptoHandle;
import org.omg.dds.security.DatawriterCryptoHandle;

/**
 * Uniform accessor to associated crypto handles for plugin use.
 */
public interface CryptoHandleProvider extends PropertyProvider {

    /**
     * @return the crypto handle of this writer
     * @see #getDatareaderCryptoHandle(GUID_t)
     */
    DatawriterCryptoHandle getDatawriterCryptoHandle();

    /**
     * @param publicationBuiltinTopicDataKey the key of the DataWriter to which the
     *        DataReader is matched
     * @return the crypto handle of the corresponding DataReader
     * @see #getDatawriterCryptoHandle()
     */
    DatareaderCryptoHandle getDatareaderCryptoHandle(GUID_t publicationBuiltinTopicDataKey);

}
