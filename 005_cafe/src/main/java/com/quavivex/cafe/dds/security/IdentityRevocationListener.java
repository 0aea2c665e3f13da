/*
 * Keeps a map from identity handles to the participant security data registered for them. When the
 * authentication service reports a revoked identity, it looks up that data and asks the secure
 * participant to invalidate it. A handle must be registered through registerIdentity before a
 * revocation can find its data.
 */
package com.quavivex.cafe.dds.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.dds.security.Authentication;
import org.omg.dds.security.AuthenticationListener;
import org.omg.dds.security.IdentityHandle;

public final class IdentityRevocationListener implements AuthenticationListener {

   /**
    * A ConcurrentHashMap, so registration and lookup need no outside locking.
    */
   private Map<IdentityHandle, ParticipantSecurityData> identityHandles;

   @SuppressWarnings("rawtypes")
   private SecureParticipant participant;

   @SuppressWarnings("rawtypes")
   public IdentityRevocationListener(SecureParticipant target)
   {
      identityHandles = new ConcurrentHashMap<IdentityHandle, ParticipantSecurityData>();
      this.participant = target;
   }

   public final void registerIdentity(IdentityHandle handle, ParticipantSecurityData info) {
      identityHandles.put(handle, info);
   }

   @SuppressWarnings("unchecked")
   @Override
   public final void on_revoke_identity(Authentication source, IdentityHandle identity)
         throws org.omg.dds.security.SecurityException {
      // A handle that was never registered yields null here, and that null is passed on to
      // invalidateParticipant.
      ParticipantSecurityData psd = identityHandles.get(identity);
      participant.invalidateParticipant(psd);
   }
}
