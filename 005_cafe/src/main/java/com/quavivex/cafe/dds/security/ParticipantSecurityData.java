/*
 * Extends participant discovery data with the security tokens and handles a participant carries.
 * The identity and permissions tokens travel in the discovery payload under parameter ids 4097 and
 * 4098: readParameter decodes those two ids and passes every other id to the base parser, and
 * getSerializedPayload appends both tokens to the base payload before rewriting the end-of-list
 * marker. The handle fields are not set by this class; clean gives the set ones back to the
 * participant's authentication service.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.entities.ManagedParticipant;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData;
import com.quavivex.cafe.ddsi.entities.struct.Locator;

import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.omg.dds.security.PermissionsHandle;
import org.omg.dds.security.SharedSecretHandle;

@SuppressWarnings("rawtypes")
public final class ParticipantSecurityData extends ParticipantData {

   public DataHolder identityToken;
   public DataHolder permissionsToken;

   public IdentityHandle identityHandle;

   public SharedSecretHandle sharedSecretHandle;
   public DataHolder peerPermissionsToken;

   public PermissionsHandle permissionsHandle;
   public ParticipantCryptoHandle participantCryptoHandle;

   /**
    * Passes every argument unchanged to the base setup; the token and handle fields are left as
    * they are.
    */
   @Override
   public final void setup(
         com.quavivex.cafe.ddsi.entities.struct.EntityKey participantGUID,
         byte[] instanceId,
         int protocolVersion,
         int vendorId,
         boolean expectsInlineQos,
         byte[] someBytes,
         Locator[] defLocators,
         Locator[] defMulticastLocators,
         Locator[] metaLocators,
         Locator[] metaMulticastLocators,
         int leaseDur_s,
         Duration leaseDur_frac) {
      super.setup(
            participantGUID,
            instanceId,
            protocolVersion,
            vendorId,
            expectsInlineQos,
            someBytes,
            defLocators,
            defMulticastLocators,
            metaLocators,
            metaMulticastLocators,
            leaseDur_s,
            leaseDur_frac);
   }

   @Override
   public final boolean readParameter(int id,
                                      ChannelBuffer buffer,
                                      List<Locator> defaultUnicastLocators,
                                      List<Locator> defaultMulticastLocators,
                                      List<Locator> metatrafficUnicastLocators,
                                      List<Locator> metatrafficMulticastLocators) {

      // Returning true marks the id as handled here; any other id falls through to the base class,
      // and its result is returned as-is.
      switch (id) {
         case 4097 : { // identity token
            // Read with the same shared serializer that getSerializedPayload writes with, so the
            // two formats must stay in step.
            identityToken = DataHolderSerializer.GetInstance()
                        .read(buffer);
            break;
         }

         case 4098 : { // permissions token
            permissionsToken = DataHolderSerializer.GetInstance()
                        .read(buffer);
            break;
         }

         default: {
            return super.readParameter(
                  id,
                  buffer,
                  defaultUnicastLocators,
                  defaultMulticastLocators,
                  metatrafficUnicastLocators,
                  metatrafficMulticastLocators);
         }
      }
      return true;
   }

   @Override
   public final ChannelBuffer getSerializedPayload() {

      ChannelBuffer serializedPayload = super.getSerializedPayload();

      // A null base payload is returned unchanged, with no tokens appended. The four bytes dropped
      // below are the two shorts written again at the end (1 then 0), so for a 120-byte base
      // payload, writing resumes at 116 and the marker ends up after the tokens.
      if (null != serializedPayload) {
         // Drop the end-of-list marker so more parameters can be appended
         serializedPayload.writerIndex(
               serializedPayload.writerIndex() - 4);

         // Write IdentityToken
         serializedPayload.writeShort(4097);
         // Only the 2-byte parameter id is written directly; everything after it for this token
         // comes from the serializer.
         DataHolderSerializer.GetInstance()
               .write(serializedPayload, identityToken);

         // Write PermissionsToken
         serializedPayload.writeShort(4098);
         DataHolderSerializer.GetInstance()
               .write(serializedPayload, permissionsToken);

         // Write End-of-list marker
         serializedPayload.writeShort(1);
         serializedPayload.writeShort(0);
      }

      return serializedPayload;
   }

   // Clean participant data by returning handles to the security service.
   @Override
   @SuppressWarnings("unchecked")
   public final void clean(ManagedParticipant<?, ?, ?> p) {

      // The cast requires a SecureParticipant; any other participant type raises
      // ClassCastException.
      SecureParticipant participant = (SecureParticipant) p;

      // Each handle is returned only if it is set, so data whose handles were never assigned makes
      // no calls here.
      if (identityHandle != null)
         participant.security.authentication.returnIdentityHandle(identityHandle);
      if (sharedSecretHandle != null)
         participant.security.authentication.returnSharedSecretHandle(sharedSecretHandle);
      if (peerPermissionsToken != null)
         participant.security.authentication.returnPeerPermissionsCredentialToken(peerPermissionsToken);

   }

}
