/*
 * Extends the discovery participant with factory methods for topics, readers, writers, publishers
 * and subscribers, plus matching delete methods. Each longer create_reader and create_writer
 * overload adds a name string to the shorter one. The longest form also takes a caller-supplied
 * history cache, events manager and instance handle. Publishers and subscribers are identified
 * only by an InstanceHandle, which both their create and delete methods take.
 */
package com.quavivex.cafe.ddsi;

import java.util.Collection;
import java.util.List;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public interface DDSIParticipant extends DDSIDiscoveryParticipant {

	DDSITopic find_topic(String name);

	DDSITopic create_topic(String name, String type, int withKey) throws DDSIException;

	DDSITopic create_topic(String name, String type, String serializedTypeSupport, Collection<String> keys, int withKey, List<QosPolicy> qosList) throws DDSIException;

	DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qosList);

	DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qosList, String fqn);

	DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qosList, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventmgr, InstanceHandle handle, String fqn);

	DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qos);

	DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qos, String fqn);

	DDSIWriter create_writer(DDSITopic topic, Collection<QosPolicy> qos, DDSIWriterHistoryCache cache, DDSIWriterEventsManager eventmgr, InstanceHandle handle, String fqn);

	void create_publisher(InstanceHandle handle, Collection<QosPolicy.ForPublisher> qos);

	void create_subscriber(InstanceHandle handle, Collection<QosPolicy.ForSubscriber> qos);

	void delete_reader(DDSIReader reader);

	void delete_writer(DDSIWriter writer);

	void delete_topic(DDSITopic topic);

	void delete_publisher(InstanceHandle handle);

	void delete_subscriber(InstanceHandle handle);

	/**
	 * The fqn string is the only argument removeBuiltinReaderCache takes, so it is what names a
	 * registered built-in reader cache.
	 */
	void addBuiltinReaderCache(DDSIReaderHistoryCache cache, String fqn);

	void removeBuiltinReaderCache(String fqn);

}
