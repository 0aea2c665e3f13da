/*
 * Holds the durability-service QoS settings (history kind and depth, cleanup delay and three
 * resource limits) as a value whose with* methods return changed copies, made through the private
 * copy constructor, and leave the receiver as it was; only readFrom changes an instance in place.
 * readFrom and writeTo share one fixed wire layout: cleanup delay, then history, then three ints.
 * equals compares against any DurabilityService implementation, not just this class.
 */
package com.quavivex.cafe.ddsi.policy;

import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.DurabilityService;
import org.omg.dds.core.policy.History;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.messages.parameters.DurationParameter;

public class DurabilityServicePolicy extends QosPolicyBase implements DurabilityService
{
   private static final long serialVersionUID = -6468490875562002618L;

   private History history;
   private Duration serviceCleanupDelay;
   private int maxSamples;
   private int maxInstances;
   private int maxSamplesPerInstance;
   
   public DurabilityServicePolicy()
   {
       // Defaults are KEEP_LAST with depth 1, a zero cleanup delay from this policy's environment,
       // and -1 for each of the three limits.
       this.history = new HistoryPolicy(History.Kind.KEEP_LAST, 1);
       this.serviceCleanupDelay = Duration.zeroDuration(this.getEnvironment());
       this.maxSamples = -1;
       this.maxInstances = -1;
       this.maxSamplesPerInstance = -1;
   }
   
   /**
    * A fresh HistoryPolicy is built rather than sharing the source's history object, so setKind or
    * setDepth on the copy never changes the original. The Duration, by contrast, is shared by
    * reference.
    */
   private DurabilityServicePolicy(DurabilityService other)
   {
       this.history = new HistoryPolicy(other.getHistoryKind(), other.getHistoryDepth());
       this.serviceCleanupDelay = other.getServiceCleanupDelay();
       this.maxSamples = other.getMaxSamples();
       this.maxInstances = other.getMaxInstances();
       this.maxSamplesPerInstance = other.getMaxSamplesPerInstance();
   }
   
   /**
    * Fields are compared in turn and the first mismatch returns false. Depth is skipped under
    * KEEP_ALL: two KEEP_ALL policies with depths 1 and 5 are equal, while two KEEP_LAST policies
    * with those depths are not.
    */
   @Override
public boolean equals(Object o)
   {
       if(o instanceof DurabilityService==false) return false;
       if(((DurabilityService)o).getHistoryKind().equals(this.history.getKind()))
       {
           // the history depth only matters when not keeping all samples
           if(this.history.getKind().equals(History.Kind.KEEP_ALL)==false)
           {
               if(((DurabilityService)o).getHistoryDepth()!=this.history.getDepth()) return false;
           }
           if(((DurabilityService)o).getServiceCleanupDelay().equals(this.serviceCleanupDelay))
           {
               if(((DurabilityService)o).getMaxSamples()==this.maxSamples)
               {
                   if(((DurabilityService)o).getMaxInstances()==this.maxInstances)
                   {
                       if(((DurabilityService)o).getMaxSamplesPerInstance()==this.maxSamplesPerInstance)
                       {
                           return true;
                       }
                       return false;
                   }
                   return false;
               }
               return false;
           }
           return false;
       }
       return false;
   }
   
   /**
    * Fixed id that identifies this policy type.
    */
   @Override
   public final int getPolicyId()
   {
       return 30;
   }
   
   @Override
public Duration getServiceCleanupDelay()
   {
       return this.serviceCleanupDelay;
   }

   @Override
public History.Kind getHistoryKind()
   {
       return this.history.getKind();
   }

   @Override
public int getHistoryDepth()
   {
       return this.history.getDepth();
   }

   @Override
public int getMaxSamples()
   {
       return this.maxSamples;
   }

   @Override
public int getMaxInstances()
   {
       return this.maxInstances;
   }

   @Override
public int getMaxSamplesPerInstance()
   {
       return this.maxSamplesPerInstance;
   }

   @Override
public DurabilityService withServiceCleanupDelay(Duration value)
   {
       DurabilityServicePolicy copy = new DurabilityServicePolicy(this);
       copy.serviceCleanupDelay = value;
       return copy;
   }
   
   /**
    * Builds a Duration from value and unit in this policy's environment, then delegates, so the
    * copy-on-change path is the same as for the Duration overload.
    */
   @Override
public DurabilityService withServiceCleanupDelay(long value, TimeUnit unit)
   {
       return this.withServiceCleanupDelay(Duration.newDuration(value, unit, this.getEnvironment()));
   }

   /**
    * The cast holds because the copy constructor always stores a HistoryPolicy.
    */
   @Override
public DurabilityService withHistoryKind(History.Kind value)
   {
       DurabilityServicePolicy copy = new DurabilityServicePolicy(this);
       ((HistoryPolicy) copy.history).setKind(value);
       return copy;
   }

   @Override
public DurabilityService withHistoryDepth(int value)
   {
       DurabilityServicePolicy copy = new DurabilityServicePolicy(this);
       ((HistoryPolicy) copy.history).setDepth(value);
       return copy;
   }

   @Override
public DurabilityService withMaxSamples(int value)
   {
       DurabilityServicePolicy copy = new DurabilityServicePolicy(this);
       copy.maxSamples = value;
       return copy;
   }

   @Override
public DurabilityService withMaxInstances(int value)
   {
       DurabilityServicePolicy copy = new DurabilityServicePolicy(this);
       copy.maxInstances = value;
       return copy;
   }

   @Override
public DurabilityService withMaxSamplesPerInstance(int value)
   {
       DurabilityServicePolicy copy = new DurabilityServicePolicy(this);
       copy.maxSamplesPerInstance = value;
       return copy;
   }

   /**
    * Reads fields in exactly the order writeTo writes them. Each limit takes 4 bytes, so a
    * reordering on either side misaligns every later field.
    */
   @Override
   public final void readFrom(ChannelBuffer buffer)
   {
       DurationParameter.getInstance();
       this.serviceCleanupDelay = DurationParameter.readDuration(buffer);
       ((HistoryPolicy) this.history).readFrom(buffer);
       this.maxSamples = buffer.readInt();
       this.maxInstances = buffer.readInt();
       this.maxSamplesPerInstance = buffer.readInt();
   }

   /**
    * Written order: cleanup delay, history (through HistoryPolicy's own format), then maxSamples,
    * maxInstances and maxSamplesPerInstance as 4-byte ints.
    */
   @Override
   public final void writeTo(ChannelBuffer buffer)
   {
       DurationParameter.getInstance();
       DurationParameter.writeDuration(buffer, this.getServiceCleanupDelay());
       ((HistoryPolicy) this.history).writeTo(buffer);
       buffer.writeInt(this.getMaxSamples());
       buffer.writeInt(this.getMaxInstances());
       buffer.writeInt(this.getMaxSamplesPerInstance());
   }
   
   /**
    * Reports the DDS interface type rather than this implementation class.
    */
   @Override
   public final Class<? extends QosPolicy> getPolicyClass()
   {
      return DurabilityService.class;
   }
}
