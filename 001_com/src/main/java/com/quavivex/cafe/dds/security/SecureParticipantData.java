/*
 * Extends discovered-participant data with a remote participant's security state: the identity and
 * permissions data holders carried in discovery, plus the handles and token the plugins produce
 * for it. getSerializedPayload appends the two holders as parameters 4097 and 4098, and
 * readParameter decodes those same ids while passing all others to the superclass. update carries
 * the handle fields over to another instance, and clean returns the authentication-issued values
 * to the plugin.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.DdsiParticipant;
import com.quavivex.cafe.ddsi.entities.data.DiscoveredParticipantData;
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

public final class SecureParticipantData extends DiscoveredParticipantData {
	
	/**
	 * This holder is decoded from parameter 4097 of a received payload and written back under the
	 * same id.
	 */
	public DataHolder identityDataHolder;
	public DataHolder permissionsDataHolder;
	public IdentityHandle identityHandle;
	public SharedSecretHandle sharedSecretHandle;
	public DataHolder peerPermissionsToken;
	/**
	 * SecureDataReader.matchWriter treats a null value here as unauthenticated and skips the
	 * writer.
	 */
	public PermissionsHandle permissionsHandle;
	public ParticipantCryptoHandle participantCryptoHandle;
	
	
	/**
	 * Forwards to the superclass setup with the trailing argument fixed at 0; setupSecureWide does
	 * the same with the four IPv6 locator arrays added.
	 */
	private void setupSecure(GUID_t guid,
	        byte[] groupId,
	        int protocolVersion,
	        int vendorId,
	        boolean sourceFragmentsNeverInline,
	        byte[] serializedPayload,
	        Locator[] defaultUnicastLocator,
	        Locator[] defaultMulticastLocator,
	        Locator[] metaTrafficUnicastLocator,
	        Locator[] metaTrafficMulticastLocator,
	        int builtInEndpointSet,
	        Duration leaseDuration) {
	    
		super.setup(guid, groupId, protocolVersion, vendorId, sourceFragmentsNeverInline,
	    		    serializedPayload, defaultUnicastLocator, defaultMulticastLocator,
	    		    metaTrafficUnicastLocator, metaTrafficMulticastLocator,
	    		    builtInEndpointSet, leaseDuration, 0);
	}
	
	private void setupSecureWide(GUID_t guid,
	        byte[] groupId,
	        int protocolVersion,
	        int vendorId,
	        boolean sourceFragmentsNeverInline,
	        byte[] serializedPayload,
	        Locator[] defaultUnicastLocator,
	        Locator[] defaultMulticastLocator,
	        Locator[] metaTrafficUnicastLocator,
	        Locator[] metaTrafficMulticastLocator,
	        Locator[] defaultUnicastIPv6Locator,
	        Locator[] defaultMulticastIPv6Locator,
	        Locator[] metaTrafficUnicastIPv6Locator,
	        Locator[] metaTrafficMulticastIPv6Locator,
	        int builtInEndpointSet,
	        Duration leaseDuration) {
	    
		super.setup(guid, groupId, protocolVersion, vendorId, 
	    		    sourceFragmentsNeverInline,
	    		    serializedPayload, defaultUnicastLocator, defaultMulticastLocator,
	    		    metaTrafficUnicastLocator, metaTrafficMulticastLocator,
	    		    defaultUnicastIPv6Locator, defaultMulticastIPv6Locator,
	    		    metaTrafficUnicastIPv6Locator, metaTrafficMulticastIPv6Locator,
	    		    builtInEndpointSet, leaseDuration, 0 );
	}
	
	
	
	@Override
	public final ChannelBuffer getSerializedPayload() {
		ChannelBuffer cb = super.getSerializedPayload();
		if(cb != null){ // drop the trailing sentinel written by the superclass, then append the security parameters
			// Rewinding by exactly 4 bytes relies on the superclass ending its list with a 4-byte
			// sentinel; otherwise real parameter data would be overwritten.
			cb.writerIndex(cb.writerIndex()-4);

			//----- IdentityDataHolder

			cb.writeShort(4097);
			// The id written before each holder must stay equal to the matching case in
			// readParameter; otherwise a receiver hands the parameter to the superclass instead of
			// decoding it here.
			DataHolderSerializer.GetInstance().write(cb, identityDataHolder);

			//---- PermissionsDataHolder
			cb.writeShort(4098);
			DataHolderSerializer.GetInstance().write(cb, permissionsDataHolder);

			// sentinel
			cb.writeShort(1);
			cb.writeShort(0);
		}

		return cb;
	}

	@Override
	public final boolean readParameter(int parameterId, ChannelBuffer data, 
			List<Locator> unicastLocators,
			List<Locator> multicastLocators, 
			List<Locator> metaTrafficUnicastLocators,
			List<Locator> metaTrafficMulticastLocators,
			List<Locator> defaultUnicastLocators,
			List<Locator> defaultMulticastLocators, 
			List<Locator> unicastIPv6Locator,
			List<Locator> multicastIPv6Locator) {
		
		switch (parameterId) {
		case 4097:
			// Both security ids return true directly; any other id gets whatever the superclass
			// returns for it.
			this.identityDataHolder = DataHolderSerializer.GetInstance().read(data);
			return true;

		case 4098:
			this.permissionsDataHolder = DataHolderSerializer.GetInstance().read(data);
			return true;
		default:
			return super.readParameter(parameterId, data, 
					unicastLocators, 
					multicastLocators, 
					metaTrafficUnicastLocators,
					metaTrafficMulticastLocators,
					defaultUnicastLocators, 
					defaultMulticastLocators,
					unicastIPv6Locator, 
					multicastIPv6Locator);
		}
		
	}
	
	@Override
	public final void clean(DdsiParticipant<?, ?, ?> participant) {
		// Each of the three values is returned only when set, so a partly filled entry is cleaned
		// without passing null to the plugin.
		if(participant instanceof SecureParticipant){
			SecureParticipant sp = (SecureParticipant) participant;
			if (this.identityHandle != null) {
				sp.context.authentication.returnIdentityHandle(this.identityHandle);
			}
			if (this.sharedSecretHandle != null) {
				sp.context.authentication.returnSharedSecretHandle(this.sharedSecretHandle);
			}
			if (this.peerPermissionsToken != null) {
				sp.context.authentication.returnPeerPermissionsCredentialToken(this.peerPermissionsToken);
			}
		} else {
			SecurityLoggers.securityLogger.error("Internal error: try to clean a non-secure Participant");
		}
	}
	
	@Override
	public final DiscoveredParticipantData update(DiscoveredParticipantData p) {
		// Copies this object's handles onto p and returns p, so p keeps the security state held
		// here; the two data holders are not copied and remain as p decoded them.
		if(p instanceof SecureParticipantData){
			SecureParticipantData sp = (SecureParticipantData)p;		
			sp.identityHandle = this.identityHandle;
			sp.sharedSecretHandle = this.sharedSecretHandle;
			sp.peerPermissionsToken = this.peerPermissionsToken;
			sp.permissionsHandle = this.permissionsHandle;
			sp.participantCryptoHandle = this.participantCryptoHandle;
			return sp;
		} else {
			SecurityLoggers.securityLogger.error("Internal error: received a non-secure SPDP message");
		}
		
		// When p is not secure, nothing is copied and this object is returned unchanged.
		return this;
		
	}
}
