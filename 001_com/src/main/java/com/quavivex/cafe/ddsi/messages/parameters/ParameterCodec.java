/*
 * Encodes and decodes protocol parameters and DDS QoS and message structures. Instances frame one
 * value of type T on a Netty ChannelBuffer. read and write wrap the subclass's readValue or
 * writeValue between a two-byte header and trailing zero padding, so the body spans a multiple of
 * four bytes and the reader can skip whatever the subclass leaves unread. The static methods
 * marshal structures over CORBA portable streams field by field with no tags, so each peer must
 * read fields in exactly the order the other wrote them. Sequences go out as a 32-bit count
 * followed by the elements, and sequence reads reject negative counts.
 */
package com.quavivex.cafe.ddsi.messages.parameters;

import dds.qos.LivelinessKind;
import dds.qos.OctetSequence;
import dds.qos.RequestId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Subclasses implement only readValue and writeValue; read and write add the header and padding
 * around them.
 */
public abstract class ParameterCodec<T> {
	/**
	 * Order matters: startRead must run before readValue so base marks the body start, and
	 * stopRead then uses base both to find the header and to count how much the body consumed.
	 */
	public T read(ChannelBuffer buffer) {
		int base = startRead(buffer);
		T value = readValue(buffer);
		stopRead(buffer, base);
		return value;
	}

	/**
	 * Reads only the body; the header before it and the padding after it are handled by read.
	 */
	public abstract T readValue(ChannelBuffer buffer);

	/**
	 * Consumes the two-byte header field and returns the index where the body starts; the value
	 * read here is unused, but stopRead reads the same two bytes again at base - 2.
	 */
	private int startRead(ChannelBuffer buffer) {
		@SuppressWarnings("unused")
		short id = buffer.readShort();
		return buffer.readerIndex();
	}

	private void stopRead(ChannelBuffer buffer, int base) {
		int final_index = buffer.readerIndex();
		// The two bytes before base hold the padded body length stored by stopWrite, read unsigned
		// so values from 32768 to 65535 stay positive.
		int length = buffer.getUnsignedShort(base - 2);
		int delta = final_index - base;
		// For example, a length of 8 with 5 bytes consumed by readValue leaves 3 padding bytes to
		// skip; if readValue consumed more than the length, to_consume is negative and nothing is
		// skipped.
		int to_consume = length - delta;
		for (int i = 0; i < to_consume; i++) {
			buffer.readByte();
		}
	}

	/**
	 * Same order rule as read: the header is reserved first, then the body is written, then
	 * stopWrite pads it and fills in the header.
	 */
	public void write(ChannelBuffer buffer, T value) {
		int base = startWrite(buffer);
		writeValue(buffer, value);
		stopWrite(buffer, base);

	}

	/**
	 * Writes only the body; write reserves the header before it and pads after it.
	 */
	public abstract void writeValue(ChannelBuffer buffer, T value);

	private int startWrite(ChannelBuffer buffer) {
		int id = 0;
		// Placeholder for the header; stopWrite overwrites these two bytes with the length once
		// the body size is known.
		buffer.writeShort(id);
		int base = buffer.writerIndex();
		return base;
	}

	private void stopWrite(ChannelBuffer buffer, int base) {
		int final_index = buffer.writerIndex();
		// Pads the body to a multiple of four: a 5-byte body gives 5 % 4 = 1 and pad = 3, so the
		// header becomes 8; a body already a multiple of four, including an empty one, gets no
		// padding.
		int length = final_index - base;
		int pad = 0;
		if (length % 4 > 0)
			pad = 4 - length % 4;
		for (int i = 0; i < pad; i++) {
			buffer.writeByte(0);
		}
		// setShort writes at an absolute index without moving writerIndex, so bytes appended after
		// this parameter are unaffected; the field holds 16 bits, so length plus pad must stay
		// below 65536.
		buffer.setShort(base - 2, length + pad);
	}

	/**
	 * Writes zeros so the next write lands on a multiple of a, measured from buffer index 0 rather
	 * than from the parameter body; the mask works only when a is a power of two. With writerIndex
	 * 6 and a = 4, -6 & 3 = 2, so two zeros move the index to 8.
	 */
	protected void writeAlignment(ChannelBuffer buffer, int a) {
		if (a > 1) {
			int alignment = -buffer.writerIndex() & (a - 1);
			if (alignment > 0) {
				buffer.writeZero(alignment);
			}
		}
	}

	/**
	 * Read-side counterpart of writeAlignment: skips the same count computed from readerIndex, so
	 * both sides must be at matching buffer offsets for their alignment to agree.
	 */
	protected void readAlignment(ChannelBuffer buffer, int a) {
		if (a > 1) {
			int alignment = -buffer.readerIndex() & (a - 1);
			if (alignment > 0) {
				buffer.skipBytes(alignment);
			}
		}
	}

	// qos

	public static void write(OutputStream _os_, dds.qos.DataWriterQos2 data) {
		// Policies go out in a fixed order with no tags; enum-valued ones are written as their
		// 32-bit value().
		_os_.write_long(data.durability.kind.value());
		write(_os_, data.deadline.period);
		write(_os_, data.latency_budget.duration);
		write(_os_, data.liveliness);
		write(_os_, data.reliability);
		_os_.write_long(data.destination_order.kind.value());
		write(_os_, data.history);
		write(_os_, data.resource_limits);

		// User data is written inline as a 32-bit length and then its bytes, the same layout
		// write(byte[]) produces.
		byte[] _o1 = data.user_data.value;

		_os_.write_long(_o1.length);
		_os_.write_octet_array(_o1, 0, _o1.length);

		_os_.write_long(data.ownership.kind.value());
		write(_os_, data.time_based_filter);
		write(_os_, data.reader_data_lifecycle);
		write(_os_, data.subscription_keys);
		write(_os_, data.reader_lifespan);
		write(_os_, data.share);
	}

	/**
	 * Shares the name read with the instance method but takes a CORBA stream; readQosPolicies
	 * calls it for its deadline field.
	 */
	public static dds.qos.DeadlineQos read(InputStream _is_) {
		dds.qos.DeadlineQos x_ = new dds.qos.DeadlineQos();
		x_.period = readTime(_is_);
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.DeadlineQos data) {
		write(_os_, data.period);
	}

	public static void write(OutputStream _os_,
			dds.qos.DestinationOrderQos data) {
		_os_.write_long(data.kind.value());
	}

	public static dds.qos.HistoryKind readHistoryKind(InputStream _is_) {
		dds.qos.HistoryKind x_ = dds.qos.HistoryKind.fromInt(_is_.read_long());
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.HistoryKind data) {
		_os_.write_long(data.value());
	}

	public static void write(OutputStream _os_, dds.qos.ChangeKind data) {
		_os_.write_long(data.kind.value());
	}

	public static dds.qos.IntEnum readIntEnum(InputStream _is_) {
		dds.qos.IntEnum x_ = dds.qos.IntEnum.fromInt(_is_.read_long());
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.IntEnum data) {
		_os_.write_long(data.value());
	}

	public static dds.qos.ProtocolVersion readProtocolVersion(InputStream _is_) {
		dds.qos.ProtocolVersion x_ = new dds.qos.ProtocolVersion();
		x_.major = _is_.read_ushort();
		x_.minor = _is_.read_ushort();
		x_.vendorId = readVendorId(_is_);
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.ProtocolVersion data) {
		_os_.write_ushort(data.major);
		_os_.write_ushort(data.minor);
		write(_os_, data.vendorId);
	}

	/**
	 * A time is a signed 32-bit seconds field followed by an unsigned 32-bit nanoseconds field;
	 * Java holds the latter in an int, so values at or above 2^31 appear negative.
	 */
	public static dds.qos.Time2 readTime(InputStream _is_) {
		dds.qos.Time2 x_ = new dds.qos.Time2();
		x_.sec = _is_.read_long();
		x_.nanosec = _is_.read_ulong();
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.Time2 data) {
		_os_.write_long(data.sec);
		_os_.write_ulong(data.nanosec);
	}

	/**
	 * A GUID prefix here is two 64-bit values read in prefix, suffix order, 16 bytes in all.
	 */
	public static dds.qos.GuidPrefix readGuidPrefix(InputStream _is_) {
		dds.qos.GuidPrefix x_ = new dds.qos.GuidPrefix();
		x_.prefix = _is_.read_longlong();
		x_.suffix = _is_.read_longlong();
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.GuidPrefix data) {
		_os_.write_longlong(data.prefix);
		_os_.write_longlong(data.suffix);
	}

	/**
	 * Reads a data message in wire order: a 16-byte writer id, timestamp, sequence number, QoS
	 * policies, partition names, kind, a 16-byte key hash, serialization format and a
	 * length-prefixed payload.
	 */
	public static dds.qos.DataMessage readDataMessage(InputStream _is_) {
		dds.qos.DataMessage x_ = new dds.qos.DataMessage();
		{
			// Fixed-size fields carry no length prefix; exactly 16 octets are read.
			byte[] _x1 = new byte[16];

			for (int _i1 = 0; _i1 < 16; _i1++) {
				int _i = _i1;
				_x1[_i] = _is_.read_octet();
			}

			x_.writerId = _x1;
		}

		x_.sourceTimestamp = readTimestamp(_is_);
		x_.sequenceNumber = _is_.read_ulong();
		x_.qos = readQosPolicies(_is_);
		{
			// The partition count comes first; readLength throws MARSHAL on a negative count, and
			// a count of zero yields an empty array.
			int _l1 = readLength(_is_);
			List<String> _x1 = new ArrayList<String>();

			for (int _i1 = 0; _i1 < _l1; _i1++) {
				_x1.add(_is_.read_string());
			}

			x_.partitions = _x1.toArray(new String[_x1.size()]);
		}

		x_.kind = _is_.read_ushort();
		{
			byte[] _x1 = new byte[16];

			for (int _i1 = 0; _i1 < 16; _i1++) {
				int _i = _i1;
				_x1[_i] = _is_.read_octet();
			}

			x_.keyHash = _x1;
		}

		x_.serializationFormat = _is_.read_ushort();
		{
			// The payload goes through readOctets, which grows its array as bytes arrive instead
			// of allocating the declared length up front.
			int _l1 = readLength(_is_);
			byte[] _x1 = readOctets(_is_, _l1);

			x_.payload = _x1;
		}

		return x_;
	}

	/**
	 * A discriminated union selected by a 16-bit tag: 0 reads a DataMessage, 1 a SampleStatus, and
	 * any other tag is kept through setOther with no body read. This includes values above 32767,
	 * which read_ushort returns as negative shorts.
	 */
	public static dds.qos.ReplyContent readReplyContent(InputStream _is_) {
		dds.qos.ReplyContent x_ = new dds.qos.ReplyContent();
		short _d = _is_.read_ushort();
		switch (_d) {
		case 0: {
			x_.setData(readDataMessage(_is_));
			break;
		}

		case 1: {
			x_.setStatus(readSampleStatus(_is_));
			break;
		}

		default: {
			x_.setOther(_d);
		}
		}
		return x_;
	}

	/**
	 * Reads the version, the server prefix, the request ids, the reply content union and the
	 * trailing extensions; each sequence is a count from readLength followed by that many
	 * elements.
	 */
	public static dds.qos.ReplyMessage readReplyMessage(InputStream _is_) {
		dds.qos.ReplyMessage x_ = new dds.qos.ReplyMessage();
		x_.version = readProtocolVersion(_is_);
		x_.serverId = readGuidPrefix(_is_);
		{
			int _l1 = readLength(_is_);
			List<RequestId> _x1 = new ArrayList<RequestId>();

			for (int _i1 = 0; _i1 < _l1; _i1++) {
				_x1.add(readRequestId(_is_));
			}

			x_.requestIds = _x1.toArray(new RequestId[_x1.size()]);
		}

		x_.content = readReplyContent(_is_);
		{
			int _l1 = readLength(_is_);
			List<dds.qos.Extension> _x1 = new ArrayList<dds.qos.Extension>();

			for (int _i1 = 0; _i1 < _l1; _i1++) {
				_x1.add(readExtension(_is_));
			}

			x_.extensions = _x1.toArray(new dds.qos.Extension[_x1.size()]);
		}

		return x_;
	}

	public static dds.qos.SampleStatus readSampleStatus(InputStream _is_) {
		dds.qos.SampleStatus x_ = new dds.qos.SampleStatus();
		x_.sampleCount = _is_.read_ulong();
		x_.completeness = _is_.read_ushort();
		x_.errorCode = _is_.read_ulong();
		return x_;
	}

	/**
	 * Field order is topic, partitions, format, reader QoS, start and end time, SQL filter and its
	 * parameters, the three limits, alignment partitions, server ids, timeout and extensions;
	 * every array goes out as a 32-bit count followed by its elements.
	 */
	public static void write(OutputStream _os_, dds.qos.ReadSelector data) {
		write(_os_, data.version);
		write(_os_, data.requestId);
		_os_.write_string(data.topic);
		{
			String[] _v1;
			_v1 = data.partitions;

			_os_.write_long(_v1.length);
			for (int _i1 = 0; _i1 < _v1.length; _i1++) {
				int _i = _i1;
				_os_.write_string(_v1[_i]);
			}

		}

		_os_.write_ushort(data.serializationFormat);
		write(_os_, data.dataReaderQos);
		write(_os_, data.startTime);
		write(_os_, data.endTime);
		_os_.write_string(data.sqlFilter);
		{
			String[] _v1;
			_v1 = data.sqlFilterParams;

			_os_.write_long(_v1.length);
			for (int _i1 = 0; _i1 < _v1.length; _i1++) {
				int _i = _i1;
				_os_.write_string(_v1[_i]);
			}

		}

		_os_.write_long(data.maxSamples);
		_os_.write_long(data.maxInstances);
		_os_.write_long(data.maxSamplesPerInstance);
		{
			String[] _v1;
			_v1 = data.alignmentPartition;

			_os_.write_long(_v1.length);
			for (int _i1 = 0; _i1 < _v1.length; _i1++) {
				int _i = _i1;
				_os_.write_string(_v1[_i]);
			}

		}

		{
			dds.qos.GuidPrefix[] _v1;
			_v1 = data.serverIds;

			_os_.write_long(_v1.length);
			for (int _i1 = 0; _i1 < _v1.length; _i1++) {
				int _i = _i1;
				write(_os_, _v1[_i]);
			}

		}

		write(_os_, data.timeout);
		{
			dds.qos.Extension[] _v1;
			_v1 = data.extensions;

			_os_.write_long(_v1.length);
			for (int _i1 = 0; _i1 < _v1.length; _i1++) {
				int _i = _i1;
				write(_os_, _v1[_i]);
			}

		}

	}

	public static void write(OutputStream _os_, dds.qos.HistoryQos data) {
		_os_.write_long(data.kind.value());
		_os_.write_long(data.depth);
	}

	public static void write(OutputStream _os_,
			qos.HistoryPolicyKind data) {
		_os_.write_long(data.value());
	}

	public static void write(OutputStream _os_, dds.qos.ValidityKind data) {
		_os_.write_long(data.kind.value());
	}

	public static void write(OutputStream _os_,
			dds.qos.SerializationKind data) {
		_os_.write_long(data.value());
	}

	public static dds.qos.LatencyBudgetQos readLatencyBudget(InputStream _is_) {
		dds.qos.LatencyBudgetQos x_ = new dds.qos.LatencyBudgetQos();
		x_.duration = readTime(_is_);
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.LatencyBudgetQos data) {
		write(_os_, data.duration);
	}

	public static dds.qos.LifespanQos readLifespan(InputStream _is_) {
		dds.qos.LifespanQos x_ = new dds.qos.LifespanQos();
		x_.duration = readTime(_is_);
		return x_;
	}

	public static dds.qos.LivelinessQos readLiveliness(InputStream _is_) {
		dds.qos.LivelinessQos x_ = new dds.qos.LivelinessQos();
		x_.kind = readLivelinessKind(_is_);
		x_.lease_duration = readTime(_is_);
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.LivelinessQos data) {
		_os_.write_long(data.kind.value());
		write(_os_, data.lease_duration);
	}

	public static LivelinessKind readLivelinessKind(InputStream _is_) {
		LivelinessKind x_ = LivelinessKind.fromInt(_is_.read_long());
		return x_;
	}

	public static void write(OutputStream _os_,
			dds.qos.LivelinessKind data) {
		_os_.write_long(data.value());
	}

	/**
	 * Reads the policies in a fixed order for which this class has no matching writer, so the
	 * order must match whatever produces these bytes.
	 */
	public static dds.qos.QosPolicies readQosPolicies(InputStream _is_) {
		dds.qos.QosPolicies x_ = new dds.qos.QosPolicies();
		x_.reliabilityKind = readReliabilityKind(_is_);
		x_.ownership = readOwnershipQos(_is_);
		x_.destinationOrderKind = (readHistoryKind(_is_));
		x_.writerLifecycleAutoDisposeUnregisteredInstances = _is_.read_boolean();
		x_.durabilityKind = (readIntEnum(_is_));
		x_.presentation = readPresentationQos(_is_);
		x_.latencyBudget = readLatencyBudget(_is_);
		x_.deadline = read(_is_);
		x_.liveliness = readLiveliness(_is_);
		x_.lifespan = readLifespan(_is_);
		x_.transportPriority = readTransportPriority(_is_);
		return x_;
	}

	/**
	 * An extension is a name string followed by a length-prefixed byte value; write(Extension)
	 * emits the same layout through write(byte[]).
	 */
	public static dds.qos.Extension readExtension(InputStream _is_) {
		dds.qos.Extension x_ = new dds.qos.Extension();
		x_.name = _is_.read_string();
		{
			int _l1 = readLength(_is_);
			byte[] _x1 = readOctets(_is_, _l1);

			x_.value = _x1;
		}

		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.Extension data) {
		_os_.write_string(data.name);
		write(_os_, data.value);
	}

	public static dds.qos.OwnershipQos readOwnershipQos(InputStream _is_) {
		dds.qos.OwnershipQos x_ = new dds.qos.OwnershipQos();
		x_.kind = readOwnershipKind(_is_);
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.OwnershipQos data) {
		_os_.write_long(data.kind.value());
	}

	public static dds.qos.OwnershipKind readOwnershipKind(InputStream _is_) {
		dds.qos.OwnershipKind x_ = dds.qos.OwnershipKind.fromInt(_is_
				.read_long());
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.OwnershipKind data) {
		_os_.write_long(data.value());
	}

	public static dds.qos.PresentationAccessScope readPresentationAccessScope(
			InputStream _is_) {
		dds.qos.PresentationAccessScope x_ = dds.qos.PresentationAccessScope
				.fromInt(_is_.read_long());
		return x_;
	}

	/**
	 * Access scope comes first as a 32-bit enum, then the coherent and ordered flags as one CDR
	 * boolean each.
	 */
	public static dds.qos.PresentationQos readPresentationQos(InputStream _is_) {
		dds.qos.PresentationQos x_ = new dds.qos.PresentationQos();
		x_.access_scope = (readPresentationAccessScope(_is_));
		x_.coherent_access = _is_.read_boolean();
		x_.ordered_access = _is_.read_boolean();
		return x_;
	}

	/**
	 * Written as two delays as times, two flags, then the invalid-sample visibility kind as a
	 * 32-bit value.
	 */
	public static void write(OutputStream _os_,
			dds.qos.ReaderDataLifecycleQos data) {
		dds.qos.ReaderDataLifecycleQos _v1;

		_v1 = data;
		write(_os_, _v1.autopurge_nowriter_samples_delay);
		write(_os_, _v1.autopurge_disposed_samples_delay);
		_os_.write_boolean(_v1.autopurge_dispose_all);
		_os_.write_boolean(_v1.enable_invalid_samples);
		_os_.write_long(_v1.invalid_sample_visibility.kind.value());
	}

	public static void write(OutputStream _os_,
			dds.qos.ReaderLifespanQos data) {
		dds.qos.ReaderLifespanQos _v1;

		_v1 = data;
		_os_.write_boolean(_v1.use_lifespan);
		write(_os_, _v1.duration);
	}

	/**
	 * Written as the kind, the maximum blocking time, then the synchronous flag.
	 */
	public static void write(OutputStream _os_, dds.qos.ReliabilityQos data) {
		_os_.write_long(data.kind.value());
		write(_os_, data.max_blocking_time);
		_os_.write_boolean(data.synchronous);
	}

	public static dds.qos.ReliabilityKind readReliabilityKind(InputStream _is_) {
		dds.qos.ReliabilityKind x_ = dds.qos.ReliabilityKind
				.fromInt(_is_.read_long());
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.ReliabilityKind data) {
		_os_.write_long(data.value());
	}

	/**
	 * A request id pairs the client's 16-byte GUID prefix with an unsigned 32-bit counter.
	 */
	public static dds.qos.RequestId readRequestId(InputStream _is_) {
		dds.qos.RequestId x_ = new dds.qos.RequestId();
		x_.clientId = readGuidPrefix(_is_);
		x_.requestId = _is_.read_ulong();
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.RequestId data) {
		write(_os_, data.clientId);
		_os_.write_ulong(data.requestId);
	}

	public static void write(OutputStream _os_,
			dds.qos.ResourceLimitsQos data) {
		dds.qos.ResourceLimitsQos _v1;

		_v1 = data;
		_os_.write_long(_v1.max_samples);
		_os_.write_long(_v1.max_instances);
		_os_.write_long(_v1.max_samples_per_instance);
	}

	public static void write(OutputStream _os_, dds.qos.ShareQos data) {
		dds.qos.ShareQos _v1;

		_v1 = data;
		_os_.write_string(_v1.name);
		_os_.write_boolean(_v1.enable);
	}

	/**
	 * Writes a 32-bit count and then each string; the subscription key list uses this layout.
	 */
	public static void write(OutputStream _os_, String[] data) {
		_os_.write_long(data.length);
		for (int j = 0; j < data.length; j++)
			_os_.write_string(data[j]);
	}

	public static void write(OutputStream _os_,
			dds.qos.SubscriptionKeysQos data) {
		dds.qos.SubscriptionKeysQos _v1;

		_v1 = data;
		_os_.write_boolean(_v1.use_key_list);
		write(_os_, _v1.key_list);
	}

	public static void write(OutputStream _os_,
			dds.qos.TimeBasedFilterQos data) {
		dds.qos.TimeBasedFilterQos _v1;

		_v1 = data;
		write(_os_, _v1.minimum_separation);
	}

	public static dds.qos.Timestamp readTimestamp(InputStream _is_) {
		dds.qos.Timestamp x_ = new dds.qos.Timestamp();
		x_.sec = _is_.read_long();
		x_.nanosec = _is_.read_ulong();
		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.Timestamp data) {
		_os_.write_long(data.sec);
		_os_.write_ulong(data.nanosec);
	}

	public static dds.qos.TransportPriorityQos readTransportPriority(
			InputStream _is_) {
		dds.qos.TransportPriorityQos x_ = new dds.qos.TransportPriorityQos();
		x_.value = _is_.read_long();
		return x_;
	}

	/**
	 * Same layout as write(byte[]): a 32-bit length followed by the bytes.
	 */
	public static void write(OutputStream _os_, OctetSequence data) {
		byte[] _v1;

		_v1 = data.value;
		_os_.write_long(_v1.length);
		_os_.write_octet_array(_v1, 0, _v1.length);
	}

	/**
	 * A vendor id is exactly two octets with no length prefix.
	 */
	public static dds.qos.VendorId readVendorId(InputStream _is_) {
		dds.qos.VendorId x_ = new dds.qos.VendorId();
		{
			byte[] _x1 = new byte[2];

			for (int _i1 = 0; _i1 < 2; _i1++) {
				int _i = _i1;
				_x1[_i] = _is_.read_octet();
			}

			x_.vendorId = _x1;
		}

		return x_;
	}

	public static void write(OutputStream _os_, dds.qos.VendorId data) {
		// The reader always takes two octets, so any other length is refused with MARSHAL before
		// anything is written.
		if (data.vendorId.length != 2)
			throw new org.omg.CORBA.MARSHAL(0,
					org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		for (int j = 0; j < 2; j++)
			_os_.write_octet(data.vendorId[j]);
	}

	public static void write(OutputStream _os_, byte[] data) {
		_os_.write_long(data.length);
		_os_.write_octet_array(data, 0, data.length);
	}

	/**
	 * Every sequence read in this class goes through here; a negative count stops decoding with
	 * MARSHAL before any array is sized from it.
	 */
	private static int readLength(InputStream _is_) {
		int length = _is_.read_long();
		if (length < 0)
			throw new org.omg.CORBA.MARSHAL(0,
					org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
		return length;
	}

	/**
	 * Returns exactly length bytes. It starts with at most 8192 and doubles the array only when
	 * full, capped at length. For 20000 bytes: 8192 are read, the array grows to 16384 and fills,
	 * then grows to 20000 for the last 3616. A length of 0 returns an empty array.
	 */
	private static byte[] readOctets(InputStream _is_, int length) {
		byte[] data = new byte[Math.min(length, 8192)];
		int read = 0;
		while (read < length) {
			if (read == data.length) {
				// The long arithmetic keeps the doubled size from overflowing int before it is
				// capped at length.
				data = Arrays.copyOf(data,
						(int) Math.min((long) length, (long) data.length * 2));
			}
			int n = data.length - read;
			_is_.read_octet_array(data, read, n);
			read += n;
		}
		return data;
	}

	// end qos

}
