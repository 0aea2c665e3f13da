/*
 * Holds thread-scheduling settings: an int priority, a scheduling class and a priority kind. These
 * are changed only through with* methods, which copy the policy into the same concrete subclass
 * via copyInstance, or by readFrom in place. The two nested subclasses share all behaviour and
 * wire format and differ only in the policy id they report. The wire format is three 4-byte ints:
 * priority, class code, kind code.
 */
package com.quavivex.cafe.ddsi.policy;

import org.jboss.netty.buffer.ChannelBuffer;
import org.omg.dds.core.policy.QosPolicy;

import com.quavivex.cafe.ddsi.core.policy.ThreadPriorityPolicy;

public abstract class SchedulingPolicyBase extends QosPolicyBase implements ThreadPriorityPolicy
{
   private static final long serialVersionUID = -7302922306957674626L;
   
   /**
    * Defaults are priority 0, SCHEDULE_DEFAULT and PRIORITY_RELATIVE.
    */
   private int priority = 0;
   private SchedulingClass schedulingClassKind = SchedulingClass.SCHEDULE_DEFAULT;
   private PriorityKind schedulingPriorityKind = PriorityKind.PRIORITY_RELATIVE;
   
   protected SchedulingPolicyBase() { }
   
   protected SchedulingPolicyBase(ThreadPriorityPolicy other)
   {
      this.priority = other.getPriority();
      this.schedulingClassKind = other.getSchedulingClass();
      this.schedulingPriorityKind = other.getPriorityKind();
   }
   
   @Override
   public final int getPriority()
   {
      return this.priority;
   }

   @Override
   public final SchedulingClass getSchedulingClass()
   {
      return this.schedulingClassKind;
   }

   @Override
   public final PriorityKind getPriorityKind()
   {
      return this.schedulingPriorityKind;
   }
   
   /**
    * Each with* method changes one field on a copy. It is final, so subclasses cannot bypass
    * copyInstance.
    */
   @Override
   public final ThreadPriorityPolicy withPriority(int priority)
   {
      SchedulingPolicyBase copy = this.copyInstance();
      copy.priority = priority;
      return copy;
   }

   @Override
   public final ThreadPriorityPolicy withSchedulingClass(SchedulingClass kind)
   {
      SchedulingPolicyBase copy = this.copyInstance();
      copy.schedulingClassKind = kind;
      return copy;
   }

   @Override
   public final ThreadPriorityPolicy withPriorityKind(PriorityKind kind)
   {
      SchedulingPolicyBase copy = this.copyInstance();
      copy.schedulingPriorityKind = kind;
      return copy;
   }
   
   @Override
   public final void readFrom(ChannelBuffer buffer)
   {
       this.priority = buffer.readInt();
       // Class codes map as 1 to TIMESHARING and 2 to REALTIME; any other value, including 0,
       // falls back to DEFAULT rather than failing.
       switch (buffer.readInt())
       {
         case 1:
            this.schedulingClassKind = SchedulingClass.SCHEDULE_TIMESHARING;
            break;
         case 2:
            this.schedulingClassKind = SchedulingClass.SCHEDULE_REALTIME;
            break;
         default :
            this.schedulingClassKind = SchedulingClass.SCHEDULE_DEFAULT;
            break;
       }
       // Only 1 selects ABSOLUTE; every other code gives RELATIVE.
       switch (buffer.readInt())
       {
          case 1:
             this.schedulingPriorityKind = PriorityKind.PRIORITY_ABSOLUTE;
             break;
          default:
             this.schedulingPriorityKind = PriorityKind.PRIORITY_RELATIVE;
             break;
       }
   }

   @Override
   public final void writeTo(ChannelBuffer buffer)
   {
      buffer.writeInt(this.priority);
      // Writes each enum's ordinal, so the numeric cases in readFrom must stay in step with the
      // declaration order of SchedulingClass and PriorityKind.
      buffer.writeInt(this.schedulingClassKind.ordinal());
      buffer.writeInt(this.schedulingPriorityKind.ordinal());
   }
   
   @Override
   public final Class<? extends QosPolicy> getPolicyClass()
   {
      return ThreadPriorityPolicy.class;
   }
   
   // copies this policy into a new instance of the same concrete subclass
   private SchedulingPolicyBase copyInstance()
   {
	   // The runtime subclass decides which constructor to use, so the copy reports the same
	   // policy id as the original.
	   SchedulingPolicyBase result = null;
	   if(this instanceof SchedulingPolicyBase.ExtendedSchedulingPolicy) {
		   result = new SchedulingPolicyBase.ExtendedSchedulingPolicy(this);
	   } else if(this instanceof SchedulingPolicyBase.BasicSchedulingPolicy) {
		   result = new BasicSchedulingPolicy(this);
	   }
	   return result;
   }
   
   /**
    * Same settings and wire format as the basic variant, identified by policy id 32782.
    */
   public static class ExtendedSchedulingPolicy extends SchedulingPolicyBase
   {
	   private static final long serialVersionUID = 3991116288592499549L;

	public ExtendedSchedulingPolicy() { }
	   
	   protected ExtendedSchedulingPolicy(ThreadPriorityPolicy other)
	   {
		   super(other);
	   }
	   
	   @Override
	   public final int getPolicyId()
	   {
		   return 32782;
	   }
   }

   /**
    * Identified by policy id 32781; otherwise identical to the extended variant.
    */
   public static class BasicSchedulingPolicy extends SchedulingPolicyBase
   {
	   private static final long serialVersionUID = -737989139172727741L;

	public BasicSchedulingPolicy() { }
	   
	   protected BasicSchedulingPolicy(ThreadPriorityPolicy other)
	   {
		   super(other);
	   }
	   
	   @Override
	   public final int getPolicyId()
	   {
		   return 32781;
	   }
   }
}
