/*
 * Holds the security plugins for one participant, together with the handles, tokens and attributes
 * produced while that participant is set up. The configuring constructor loads each plugin class
 * named in the configuration and calls its public no-argument constructor. A blank name or any
 * reflective failure leaves that plugin null, which the participant factory turns into an
 * exception. The factory fills the public fields after construction. Static helpers read and write
 * a reply-locator submessage: a four-byte header, a unicast locator list, and an optional
 * multicast list announced by a flag bit.
 */
package com.quavivex.cafe.dds.security;

import com.quavivex.cafe.ddsi.messages.impl.ReceiverContextImpl;
import com.quavivex.cafe.ddsi.entities.struct.Locator;
import com.quavivex.cafe.ddsi.messages.utilities.MessageTypeHelper;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.security.AccessControl;
import org.omg.dds.security.Authentication;
import org.omg.dds.security.Cryptography;
import org.omg.dds.security.DataHolder;
import org.omg.dds.security.IdentityHandle;
import org.omg.dds.security.ParticipantCryptoHandle;
import org.omg.dds.security.ParticipantSecurityAttributes;
import org.omg.dds.security.PermissionsHandle;
import org.omg.dds.topic.BuiltinTopicKey;

public final class SecurityPluginHolder {
  /**
   * The Authentication service. 
   */
  public Authentication authentication;
   /**
   * The AccessControl service.
   */
  public AccessControl accessControl;
  /**
   * The Cryptography service.
   */
  public Cryptography cryptography;
   /**
   * The Pending Listener.
   */
  public AuthenticationListenerImpl pendingHandler;
   /**
   * The local Identity.
   */
  public IdentityHandle identityHandle;
   /**
   * The adjustedParticipantKey
   */
  public BuiltinTopicKey key;
  /**
  * The local Permissions.
  */
  public PermissionsHandle permissionsHandle;
  /**
  * The token for the local Identity.
  */
  public DataHolder identityToken;
  /**
  * The token for the local Permissions.
  */
  public DataHolder permissionsToken;
 /**
 * The token for the local Permission Credential.
 */
  public DataHolder permissionsCredentialToken;
 /**
 *  The security attributes of the local Participant.
 */
  public ParticipantSecurityAttributes participantSecAttributes;
  /**
 * represents the crypto material associated with this Participant 
 */
  public ParticipantCryptoHandle participantCryptoHandle;

  
  public SecurityPluginHolder() {

  }


  /**
   * Instantiates the configured security plugins through their no-argument constructors.
   */
  public SecurityPluginHolder(DDSIConfiguration config) { 
    Constructor<?> constr = null;
    Class<?>[] cArg = new Class[0];
    Object[] args = new Object[0];
    
    
    // The thread context class loader is used, so plugin classes visible to the calling thread can
    // be found, not only those on this class's own loader.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    
    // An empty name skips loading and leaves the plugin null.
    if(!config.SECURITY_AUTHENTICATION_PLUGIN.value.isEmpty()) {
 
      try {
        constr = classLoader.loadClass(config.SECURITY_AUTHENTICATION_PLUGIN.value).getConstructor(cArg);
        // A class that does not implement the interface throws ClassCastException here; no catch
        // below handles it, so it propagates out of the constructor.
        authentication = (Authentication) constr.newInstance(args);
        
      } catch (ClassNotFoundException e) {
        // Each reflective failure is only printed; construction continues and the field stays
        // null.
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    }
    if(!config.SECURITY_ACCESS_CONTROL_PLUGIN.value.isEmpty()) {
      
      try {
        constr = classLoader.loadClass(config.SECURITY_ACCESS_CONTROL_PLUGIN.value).getConstructor(cArg);
        accessControl = (AccessControl) constr.newInstance(args);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }      
    }
    if(!config.SECURITY_CRYPTO_PLUGIN.value.isEmpty()) {
   
      try {
        constr = classLoader.loadClass(config.SECURITY_CRYPTO_PLUGIN.value).getConstructor(cArg);
        cryptography = (Cryptography) constr.newInstance(args);
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (SecurityException e) {
        e.printStackTrace();
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }         
    }
  }

  /**
   * Reads a reply-locator submessage at the current reader index into the given context. The flags
   * byte is peeked at offset 1 before the reader index moves past the header.
   */
  public static void readEntries(ReceiverContextImpl entries, ChannelBuffer buffer)
  {
      byte flags = buffer.getByte(buffer.readerIndex() + 1);
      buffer.readerIndex(buffer.readerIndex() + 4); // Skip marker, flags and length

      // The count is read unsigned and checked against the readable bytes before allocation; for
      // example, a count of 100 with 40 bytes left throws.
      long max = buffer.readUnsignedInt();
      if (max > buffer.readableBytes()) {
          throw new IndexOutOfBoundsException("Invalid locator count: " + max);
      }
      entries.unicastReplyLocatorList = new Locator[(int)max];
      
      for (int i = 0; i < max; i++) {
          entries.unicastReplyLocatorList[i] = Locator.readLocator(buffer);
      }
      
      // bit 1 of the flags announces the second locator list
      if((flags & 0x02) == 0x02) {
          // The multicast list is present and read only when flag bit 0x02 is set; otherwise
          // multicastReplyLocatorList keeps whatever value it already had.
          max = buffer.readUnsignedInt();
          if (max > buffer.readableBytes()) {
              throw new IndexOutOfBoundsException("Invalid locator count: " + max);
          }
          entries.multicastReplyLocatorList = new Locator[(int)max];

          for (int i = 0; i < max; ++i) {
              entries.multicastReplyLocatorList[i] = Locator.readLocator(buffer);
          } 
      } 

  }

  /**
   * Writes the layout that readEntries parses. Bit 0 of the flags records little-endian order, and
   * bit 1 is set only for a non-empty multicast list, so the reader and writer agree on whether
   * that list follows.
   */
  private static void writeEntries(ReceiverContextImpl entry, ChannelBuffer buffer) {
    byte byteOrder = (byte)(buffer.order() == ByteOrder.LITTLE_ENDIAN ? 1 : 0);
    byte flags = byteOrder;
    // bit 1 of the flags announces the second locator list
    if(entry.multicastReplyLocatorList != null && entry.multicastReplyLocatorList.length > 0) {
      flags |= 0x02;
    }
    
    buffer.writeByte(MessageTypeHelper.INFO_REPLY);
    buffer.writeByte(flags);

    buffer.writeShort(0); // Fill in later
    // contentStart marks the byte right after the length field, so the field itself sits at
    // contentStart - 2.
    int contentStart = buffer.writerIndex();
    
   
    if(entry.unicastReplyLocatorList != null) {
    buffer.writeInt(entry.unicastReplyLocatorList.length);
      for (Locator loc : entry.unicastReplyLocatorList) {
        loc.write(buffer);
      }
    } else {
      // A null unicast list is written as count 0, because readEntries always expects this count.
      buffer.writeInt(0);
    }

    // An empty multicast list is omitted rather than written with count 0, which matches the
    // cleared flag bit.
    if(entry.multicastReplyLocatorList != null && entry.multicastReplyLocatorList.length > 0) {
          buffer.writeInt(entry.multicastReplyLocatorList.length);
          for (Locator loc : entry.multicastReplyLocatorList) {
            loc.write(buffer);
          }
        }
    
    // Update length
    buffer.setShort(contentStart - 2,  buffer.writerIndex() - contentStart);
  }

}
