package com.quavivex.cafe.protobuf.type;

import com.quavivex.cafe.dcps.keys.KeyList;

/**
 * DDS sample of a protobuf topic: the message's own protobuf encoding (toByteArray) as an octet
 * sequence, i.e. IDL "struct ProtobufPayload { sequence<octet> value; };". No key fields.
 */
@KeyList(topicType = "ProtobufPayload", keys = {})
public final class ProtobufPayload implements org.omg.CORBA.portable.IDLEntity
{
  public byte[] value = null;

  public ProtobufPayload ()
  {
  } // ctor

  public ProtobufPayload (byte[] _value)
  {
    value = _value;
  } // ctor

} // class ProtobufPayload
