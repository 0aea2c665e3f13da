/*
 * Participant-level entity factory: finds and creates topics, creates readers and writers for a
 * topic with QoS, creates publishers and subscribers keyed by instance handle, and deletes each of
 * these. The longest create_reader and create_writer overloads take a caller-supplied history
 * cache, events manager, handle and extra name. Caches for built-in reader data are registered and
 * removed by name.
 */
package com.quavivex.cafe.ddsi;

import java.util.List;

import org.omg.dds.core.InstanceHandle;
import org.omg.dds.core.policy.QosPolicy;

public interface DDSIParticipant extends DDSIDiscoveryParticipant
{
	public DDSITopic find_topic(String topic_name);
	/**
	 * hasKey is an int flag, matching the value DDSITopic.hasKey returns.
	 */
	public DDSITopic create_topic(String topic_name,String type_name, int hasKey) throws DDSIException;
	public DDSITopic create_topic(String topic_name,String type_name, int hasKey, List<QosPolicy> qos) throws DDSIException;
	public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qos);
  public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qos, String extraName);
	public DDSIReader create_reader(DDSITopic topic, List<QosPolicy> qos, DDSIReaderHistoryCache cache, DDSIReaderEventsManager eventsManager, InstanceHandle ih, String extraName);
	
	public DDSIWriter create_writer(DDSITopic topic, java.util.Collection<QosPolicy> qos);
	public DDSIWriter create_writer(DDSITopic topic, java.util.Collection<QosPolicy> qos, String extraName);
  public DDSIWriter create_writer(DDSITopic topic, java.util.Collection<QosPolicy> qos, DDSIWriterHistoryCache cache, DDSIWriterEventsManager eventsManager, InstanceHandle ih, String extraName);
  
	
	public void create_publisher(InstanceHandle ih, java.util.Collection<QosPolicy.ForPublisher> qos);
	public void create_subscriber(InstanceHandle ih, java.util.Collection<QosPolicy.ForSubscriber> qos);
	public void delete_reader(DDSIReader r);
	public void delete_writer(DDSIWriter w);
	public void delete_topic(DDSITopic t);
	public void delete_publisher(InstanceHandle h);
	public void delete_subscriber(InstanceHandle h);
  /**
   * The name given here is what removeBuiltinReaderCache uses to remove the same cache later.
   */
  public void addBuiltinReaderCache(DDSIReaderHistoryCache cache, String name);
  public void removeBuiltinReaderCache(String name);

}
