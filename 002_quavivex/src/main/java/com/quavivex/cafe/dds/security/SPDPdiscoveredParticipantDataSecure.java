/*
 * Participant discovery data extended with identity and permissions tokens carried as extra
 * parameters, plus security handles held locally for the remote participant. readParameter decodes
 * the two token ids and hands every other id to the parent. getSerializedPayload appends both
 * tokens before a new sentinel. update carries the local handles over to a newer announcement, and
 * clean hands the authentication-owned handles back to the authentication plugin.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.AbstractDiscoveryParticipant;
import com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.GUID_t;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.omg.dds.security.PermissionsHandle;
import org.omg.dds.security.SharedSecretHandle;

public class SPDPdiscoveredParticipantDataSecure extends
        com.quavivex.cafe.ddsi.entities.data.SPDPdiscoveredParticipantData {
    public DataHolder identity_token;
    public DataHolder permissions_token;

    public IdentityHandle idHandle;
    public SharedSecretHandle sharedSecret;
    public DataHolder peerPermissionsCredentialToken;
    /**
     * A null value marks a participant whose permissions were not validated;
     * CryptoManagerForWriter registers no reader handle for such a participant.
     */
    public PermissionsHandle permissionsHandle;

    public ParticipantCryptoHandle cryptoHandle;

    
    @Override
	public void setup(GUID_t guid, byte[] protocolVersion, int builtinEndpointSet, int cmEndpointSet,
			boolean prexpectInlineQos, byte[] vendor, Locator[] multMetaLocators, Locator[] unicMetaLocators,
			Locator[] multLocators, Locator[] unicLocators, int msecsBetweenRefresh, Duration leaseDuration) {
	
    	// Only delegates; the security fields are filled elsewhere, not from these arguments.
    	super.setup(guid, protocolVersion, builtinEndpointSet, cmEndpointSet, prexpectInlineQos, vendor, multMetaLocators, unicMetaLocators, multLocators, unicLocators, msecsBetweenRefresh, leaseDuration);
	}

	@Override
	public boolean readParameter(int pid, ChannelBuffer buffer, List<Locator> metatrafficUnicastLocatorTmpList,
			List<Locator> metatrafficMulticastLocatorTmpList, List<Locator> defaultUnicastLocatorTmpList,
			List<Locator> defaultMulticastLocatorTmpList) {
		
        // Returning true reports that the parameter was consumed here; the parent's result is
        // passed through for every other id.
        switch (pid) {
             case PID.PID_IDENTITY_TOKEN: {
                 identity_token = DataHolderSerializer.GetInstance().read(buffer); // TODO check alignment (= 1?)
                 break;
             }
             case PID.PID_PERMISSIONS_TOKEN: {
                 permissions_token = DataHolderSerializer.GetInstance().read(buffer); // TODO check alignment (= 1?)
                 break;
             }
             default:
                 return super.readParameter(pid, buffer, metatrafficUnicastLocatorTmpList, metatrafficMulticastLocatorTmpList, defaultUnicastLocatorTmpList, defaultMulticastLocatorTmpList);
        }
		
		return true;
	}

	@Override
	public ChannelBuffer getSerializedPayload() {
		ChannelBuffer buffer = super.getSerializedPayload();
		
		if(buffer != null) {
    		// Steps the writer index back 4 bytes so that the parent's closing sentinel, a 2-byte
    		// id plus a 2-byte length like the one written below, is overwritten. The tokens go
    		// in, then a new sentinel closes the list.
    		buffer.writerIndex(buffer.writerIndex()-4);
    		// Each token is written as a 2-byte id followed directly by the DataHolder.
    		// readParameter maps the same ids back to the two token fields.
    		buffer.writeShort(PID.PID_IDENTITY_TOKEN); // TODO check alignment (= 1?)
    		DataHolderSerializer.GetInstance().write(buffer, identity_token);
    		buffer.writeShort(PID.PID_PERMISSIONS_TOKEN); // TODO check alignment (= 1?)
    		DataHolderSerializer.GetInstance().write(buffer, permissions_token);
    		
    		buffer.writeShort(com.quavivex.cafe.ddsi.messages.parameters.PID.PID_SENTINEL);
    		buffer.writeShort(0);
		}
		return buffer;
	}

	@Override
    public void clean(AbstractDiscoveryParticipant<?, ?, ?> part) {
        SecureDDSIParticipant participant = (SecureDDSIParticipant)part;
        if (idHandle != null) {
            participant.pluginsData.authentication.returnIdentityHandle(idHandle);
        }
        if (sharedSecret != null) {
            participant.pluginsData.authentication.returnSharedSecretHandle(sharedSecret);
        }
        if (peerPermissionsCredentialToken != null) {
            participant.pluginsData.authentication.returnPeerPermissionsCredentialToken(peerPermissionsCredentialToken);
        }
    }

    @Override
    public SPDPdiscoveredParticipantData update(SPDPdiscoveredParticipantData participant_data) {
        // Data that is not secure leaves this object unchanged, and it is returned as the current
        // one.
        if (!(participant_data instanceof SPDPdiscoveredParticipantDataSecure)) {
            Loggers.LOGGER_SECURITY.error("Internal error: received a non-secure SPDP message");
            return this;
        }
        SPDPdiscoveredParticipantDataSecure participant_data_secure = (SPDPdiscoveredParticipantDataSecure)participant_data;
        // The newer announcement carries only tokens, so the handles already established for this
        // participant are copied onto it before it is returned.
        participant_data_secure.idHandle = idHandle;
        participant_data_secure.sharedSecret = sharedSecret;
        participant_data_secure.peerPermissionsCredentialToken = peerPermissionsCredentialToken;
        participant_data_secure.permissionsHandle = permissionsHandle;
        participant_data_secure.cryptoHandle = cryptoHandle;
        return participant_data_secure;
    }

}
