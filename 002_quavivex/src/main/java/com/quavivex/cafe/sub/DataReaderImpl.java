/*
 * Connects a typed DDS data reader to the DDSI layer. The constructor finds the type's Helper read
 * method by reflection. It then builds a ReaderHistoryCache, sized by the History and
 * ResourceLimits QoS, and creates a DDSI reader. That reader gets the cache for incoming data and
 * this object as its event sink. The DDSI side then calls the match and liveliness callbacks,
 * which update status counters and notify conditions through trigger. Key values are read from and
 * written to samples by walking the dotted field paths listed in the type's KeyList annotation.
 */
package com.quavivex.cafe.sub;

import com.quavivex.cafe.core.status.LivelinessChangedStatusImpl;
import com.quavivex.cafe.core.status.SubscriptionMatchedStatusImpl;
import com.quavivex.cafe.dcps.keys.KeyHashEncoder;
import com.quavivex.cafe.dcps.keys.KeyHashEncoderFactory;
import com.quavivex.cafe.dcps.keys.KeyList;
import com.quavivex.cafe.ddsi.DDSIInstanceHandle;
import com.quavivex.cafe.ddsi.DDSIParticipant;
import com.quavivex.cafe.ddsi.DDSIReader;
import com.quavivex.cafe.ddsi.DDSIReaderEventsManager;
import com.quavivex.cafe.ddsi.core.AlreadyClosedExceptionImpl;
import com.quavivex.cafe.domain.DomainParticipantImpl;
import com.quavivex.cafe.topic.TopicImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.omg.CORBA.portable.InputStream;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;
import org.omg.dds.core.policy.Reliability;
import org.omg.dds.core.status.LivelinessChangedStatus;
import org.omg.dds.core.status.SubscriptionMatchedStatus;
import org.omg.dds.sub.DataReaderQos;

public class DataReaderImpl<TYPE> extends AbstractDataReader<TYPE> implements
		DDSIReaderEventsManager {
	/**
	 * Set in the constructor and set back to null by close(), so getDDSIReader() returns null
	 * after close.
	 */
	private DDSIReader ddsiReader;

	/**
	 * The static read(InputStream) method of the generated Helper class, passed to the history
	 * cache whichever History kind is used.
	 */
	private final Method helperReadMethod;

	private String readerName;
	
	public DataReaderImpl(SubscriberImpl parent, TopicImpl<TYPE> topic,
			DataReaderQos qos,
			DDSIParticipant ddsiParticipant, String readerName) {
		super(parent, qos, topic);

		// Starts empty so the error message at the catch can be built even if the type name lookup
		// itself throws.
		String helperName = "";
		try {
			String typeName = topic.getTypeSupport().getType().getName();
			// For a type named a.b.Foo, the class looked up is a.b.FooHelper, which Class.forName
			// must be able to load.
			helperName = typeName + "Helper";

			Class<?> c = Class.forName(helperName);
			helperReadMethod = c.getMethod("read",
					new Class[] {InputStream.class});
		} catch (Exception e) {
			// A missing Helper class or read method aborts construction before any cache or DDSI
			// reader exists.
			throw new RuntimeException("Unable to initialize serializer "
					+ helperName, e);
		}
        KeyHashEncoder<TYPE> keyHashEncoder = KeyHashEncoderFactory.createEncoder(
                topic.getTypeSupport().getType()
                ,((DomainParticipantImpl)parent.getParent()).conf);
		
		// KEEP_ALL passes a depth of -1 (no depth bound); any other kind passes the History depth.
		if(this.qos.getHistory().getKind() == History.Kind.KEEP_ALL)
			historyCache = new ReaderHistoryCache<TYPE>(this, helperReadMethod,
					keyHashEncoder, -1, this.qos.getDestinationOrder().getKind());
		else
			historyCache = new ReaderHistoryCache<TYPE>(this, helperReadMethod,
					keyHashEncoder, this.qos.getHistory().getDepth(), this.qos.getDestinationOrder().getKind());
		// -1 means unlimited
		if ( this.qos.getResourceLimits().getMaxInstances() != -1 || 
			 this.qos.getResourceLimits().getMaxSamples() != -1 ||
			 this.qos.getResourceLimits().getMaxSamplesPerInstance() != -1 )
			historyCache.withLimits(this.qos.getResourceLimits().getMaxSamples(), this.qos.getResourceLimits().getMaxInstances(), this.qos.getResourceLimits().getMaxSamplesPerInstance(),
									this.qos.get(Reliability.class).getKind() == Reliability.Kind.RELIABLE);
		
		// Reader policies come first and subscriber policies second in the single list the DDSI
		// reader receives.
		List<QosPolicy> policies = new ArrayList<QosPolicy>();
		policies.addAll(qos.values());
		policies.addAll(parent.getQos().values());
		
		this.readerName = readerName;
		// The history cache receives the data and this object receives match and liveliness
		// events, so both must exist before this call.
		ddsiReader = ddsiParticipant.create_reader(topic.getDDSITopic(),
				policies, historyCache, this, getParent()
						.getInstanceHandle(),readerName);
		if (ddsiReader == null) {
			throw new RuntimeException(
					"Unable to create DataReader (ddsiReader is null)");
		}
		// The reader is registered with its topic only after the DDSI reader was created, so a
		// failed creation leaves the topic without it.
		topic.add_associated_reader(this);
	}

	@Override
	public void setQos(DataReaderQos qos){
		super.setQos(qos);
		// After close() the DDSI reader is gone, so only the local QoS is updated.
		if (ddsiReader != null) {
			ddsiReader.setQoS(qos.values());
		}
	}

	@Override
	public void close() {
		// The superclass is closed first, then the DDSI reader is deleted through the owning
		// participant.
		super.close();
		((DomainParticipantImpl) parent.getParent())
				.getDDSIParticipant().delete_reader(ddsiReader);
		ddsiReader = null;
	}

	@Override
	public void waitForHistoricalData(Duration maxWait) throws TimeoutException {
		ddsiReader.waitForHistoricalData(maxWait);
	}
	
	@Override
	public void waitForHistoricalData(long maxWait, TimeUnit unit) throws TimeoutException{
		// Converts the value and unit to an SPI Duration, then uses the Duration overload.
		this.waitForHistoricalData(getEnvironment().getSPI().newDuration(maxWait, unit));
	}	
    @Override
    public synchronized void subscriptionMatch(DDSIInstanceHandle writerHandle)
    {
        SubscriptionMatchedStatusImpl status = (SubscriptionMatchedStatusImpl) get(SubscriptionMatchedStatus.class);

        // A match raises both the total and the current counts. For example, two matches and then
        // one unmatch leave totalCount 2 and currentCount 1.
        status.totalCount++;
        status.totalCountChange++;
        status.currentCount++;
        status.currentCountChange++;
        status.lastPublicationHandle = writerHandle;
        status.setFlag(true);
        trigger(status);
    }

    @Override
    public synchronized void subscriptionUnMatch(DDSIInstanceHandle writerHandle)
    {
        SubscriptionMatchedStatusImpl status = (SubscriptionMatchedStatusImpl) get(SubscriptionMatchedStatus.class);

        // An unmatch lowers only the current count and its change; totalCount keeps counting every
        // match ever seen.
        status.currentCount--;
        status.currentCountChange--;
        status.lastPublicationHandle = writerHandle;
        status.setFlag(true);
        trigger(status);
    }

    @Override
    public void livelinessChangedAlive(DDSIInstanceHandle writerHandle)
    {
        LivelinessChangedStatusImpl status = (LivelinessChangedStatusImpl) get(LivelinessChangedStatus.class);
        status.aliveCount++;
        status.aliveCountChange++;
        status.lastPublicationHandle = writerHandle;
        // Liveliness changes mark the status as changed and forward it through the same trigger
        // path as subscription matches.
        status.setFlag(true);
        trigger(status);
    }

    @Override
    public void livelinessChangedNotAlive(DDSIInstanceHandle writerHandle)
    {
        LivelinessChangedStatusImpl status = (LivelinessChangedStatusImpl) get(LivelinessChangedStatus.class);
        status.aliveCount--;
        status.aliveCountChange--;
        status.lastPublicationHandle = writerHandle;
        status.setFlag(true);
        trigger(status);
    }
    
	// Helper functions
	Object[] getKeyValues(TYPE data) {
		// Null data, a type without KeyList, or any reflection failure all give null rather than a
		// partial array.
		if (null == data) {
			return null;
		}

		try {
			Class<?> c = data.getClass();
			KeyList keylist = c.getAnnotation(KeyList.class);
			if (keylist == null) {
				return null;
			} else {
				Object result[] = new Object[keylist.keys().length];

				int keypos = 0;
				// Each key is a dotted path of public fields. For example, "header.id" reads
				// data.header and then its id field.
				for (String fieldName : keylist.keys()) {
					String[] fieldPathName = fieldName.split("\\.");
					Object value = data;
					Class<?> currentClass = c;
					for (int i = 0; i < fieldPathName.length; i++) {
						Field f = currentClass.getField(fieldPathName[i]);
						value = f.get(value);
						// The next field is looked up on the runtime class of the value just read.
						// A null value in the path throws, and the method then returns null.
						currentClass = value.getClass();
					}
					result[keypos] = value;
					keypos++;
				}

				return result;
			}
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public TopicImpl<TYPE> getTopic() {
		// Uses the closed flag inherited from the superclass.
		if (!closed)
			return (TopicImpl<TYPE>) topic;
		else
			throw new AlreadyClosedExceptionImpl(
					"DataReader is closed; can't get Topic");
	}

	public DDSIReader getDDSIReader() {
		return ddsiReader;
	}

	// Helper functions
	@Override
	protected void fillKeyFields(TYPE data, Object[] keyValues) {
		try {
			Class<?> c = data.getClass();
			KeyList keylist = c.getAnnotation(KeyList.class);
			if (keylist != null) {
				int keypos = 0;
				for (String fieldName : keylist.keys()) {
					String[] fieldPathName = fieldName.split("\\.");
					// Does the reverse of getKeyValues: it follows each path down to the last
					// field and sets it from keyValues, in KeyList order.
					Object target = data;
					Class<?> currentClass = c;
					int i;
					for (i = 0; i < fieldPathName.length - 1; i++) {
						/* Drill down until last field */
						Field f = currentClass.getField(fieldPathName[i]);
						Object fieldObj = f.get(target);
						/* if nested fields are null create instance */
						if (fieldObj == null) {
							/* Create an instance of field object */
							f.set(target, f.getType().newInstance());
							fieldObj = f.get(target);
						}
						target = fieldObj;
						currentClass = target.getClass();
					}
					Field f = currentClass.getField(fieldPathName[i]);
					// keyValues must hold at least as many entries as the KeyList has keys, in the
					// same order.
					f.set(target, keyValues[keypos]);
					keypos++;
				}
			}
		} catch (Exception e) {
			 e.printStackTrace();
			// Every reflection failure becomes this unchecked exception after the stack trace is
			// printed.
			throw new RuntimeException("Problem filling key fields");
		}
	}

	@Override
	public ReaderHistoryCache<TYPE> getHistoryCache() {
		return historyCache;
	}
	
	public String getName() {
		// The name given at construction, which was also passed to the DDSI reader.
		return readerName;
	}
 }
