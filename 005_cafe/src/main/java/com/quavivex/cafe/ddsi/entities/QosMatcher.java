/*
 * Decides whether a writer and a reader, each described by a map of QoS parameters, may be paired.
 * matchQos checks durability, deadline, latency budget, liveliness, reliability, destination order
 * and ownership in that order, stops at the first mismatch, and then requires matchPartitions to
 * find at least one shared partition rule. Each policy is taken from its map under a fixed numeric
 * key and falls back to a set default when the map is null or has no entry. Subclasses also get
 * helpers tied to the protected context participant: a topic identity check, a remote-participant
 * lookup through one shared static key, and rebuilding the builtin writers' proxy caches.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.DDSIParticipantFactory;

import com.quavivex.cafe.ddsi.entities.struct.EntityKey;
import com.quavivex.cafe.ddsi.messages.parameters.Parameter;
import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;
import com.quavivex.cafe.ddsi.policy.LivelinessPolicy;

import gnu.trove.map.TLongObjectMap;

import java.util.ArrayList;
import java.util.Collection;

import org.omg.dds.core.Duration;
import org.omg.dds.core.policy.Deadline;
import org.omg.dds.core.policy.DestinationOrder;
import org.omg.dds.core.policy.Durability;
import org.omg.dds.core.policy.LatencyBudget;
import org.omg.dds.core.policy.Liveliness;
import org.omg.dds.core.policy.Ownership;
import org.omg.dds.core.policy.Partition;
import org.omg.dds.core.policy.Reliability;
import org.slf4j.Logger;

public abstract class QosMatcher {

    /**
     * Participant whose topic manager, remote-participant table and builtin writers the instance
     * helpers use; it must be set before any of them is called, since none checks it for null.
     */
    protected LocalParticipant context;

    /**
     * True only when the topic the manager returns for this name and type is the same object as
     * the entity's topic, compared by reference; a lookup that throws DDSIException counts as no
     * match.
     */
    protected final boolean matchesTopic(final Entity2 entity2, final String name, final String DDSTypeName) {
        try {
            if( context.topicManager.lookupTopic(name, DDSTypeName) != entity2.topic ) return false;
            else return true;
        } catch (final DDSIException ex) {
            return false;
        }
    }

    /**
     * Static and stateless, so it needs no context. Null maps are allowed and mean that every
     * policy takes its default, and a null logger only silences the debug messages. Each stage
     * runs only if the previous one passed, and it first resets match to false, so only an
     * explicit pass lets the check go on.
     */
    public static boolean matchQos(
            final TLongObjectMap<Parameter<?>> writerQosPolicies,
            final TLongObjectMap<Parameter<?>> readerQosPolicies,
            final EntityKey writerkey,
            final EntityKey readerkey,
            final Logger LOG
    ) {
        boolean match = false;
        // Both sides default to VOLATILE, so two maps without durability pass. The writer's kind
        // must not come before the reader's in the enum's declaration order, because the
        // comparison uses ordinals.
        Durability.Kind wdke = Durability.Kind.VOLATILE;
        Durability.Kind rdke = Durability.Kind.VOLATILE;
        // Start with Duratibility
        if( writerQosPolicies != null && writerQosPolicies.get(29L) != null ) {
            final Durability w = (Durability)writerQosPolicies.get(29L).getValue();
            wdke =  w.getKind();
        }
        if( readerQosPolicies != null && readerQosPolicies.get(29L) != null ) {
            final Durability r = (Durability)readerQosPolicies.get(29L).getValue();
            rdke = r.getKind();
        }
        // Equal kinds pass; only a writer kind that comes earlier than the reader's fails.
        if( wdke.ordinal() < rdke.ordinal() ) {
            if( LOG != null ) LOG.debug("Writer {} and reader {} mismatch on DURABILITY QoS",writerkey, readerkey);
        } else {
            match = true;
        }
        // Check on Deadline
        if( match ) {
            match = false;
            // A missing deadline counts as infinite. The writer's period must not exceed the
            // reader's, so a writer without the entry passes only when the reader's period also
            // compares equal to infinite.
            Duration wdeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
            Duration rdeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
            if( writerQosPolicies != null && writerQosPolicies.get(35L) != null ) {
                final Deadline w = (Deadline)writerQosPolicies.get(35L).getValue();
                wdeadline = w.getPeriod();
            }
            if( readerQosPolicies != null && readerQosPolicies.get(35L) != null ) {
                final Deadline r = (Deadline)readerQosPolicies.get(35L).getValue();
                rdeadline = r.getPeriod();
            }
            // A writer period of 1 s against a reader period of 2 s passes; 2 s against 1 s fails.
            if( wdeadline.compareTo(rdeadline) > 0 ) {
                if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on DEADLINE QoS",writerkey, readerkey);
            } else {
                match = true;
            }
        }
        // Check on Latency Budget
        if( match ) {
            match = false;
            // A missing latency budget counts as zero, so a reader without the policy rejects any
            // writer whose budget is above zero.
            Duration wlatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
            Duration rlatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
            if( writerQosPolicies != null && writerQosPolicies.get(39L) != null ) {
                final LatencyBudget w = (LatencyBudget)writerQosPolicies.get(39L).getValue();
                wlatencyBudget = w.getDuration();
            }
            if( readerQosPolicies != null && readerQosPolicies.get(39L) != null ) {
                final LatencyBudget r = (LatencyBudget)readerQosPolicies.get(39L).getValue();
                rlatencyBudget = r.getDuration();
            }
            if( wlatencyBudget.compareTo(rlatencyBudget) > 0 ) {
                if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS",writerkey, readerkey);
            } else {
                match = true;
            }
        }
        // Check on Liveliness
        if( match ) {
            match = false;
            // Both sides default to an automatic LivelinessPolicy, so the stored policy object
            // replaces the default whole, kind and lease together.
            Liveliness wliveliness = new LivelinessPolicy().withAutomatic();
            Liveliness rliveliness = new LivelinessPolicy().withAutomatic();
            if( writerQosPolicies != null && writerQosPolicies.get(27L) != null ) {
                final Liveliness w = (Liveliness)writerQosPolicies.get(27L).getValue();
                wliveliness = w;
            }
            if( readerQosPolicies != null && readerQosPolicies.get(27L) != null ) {
                final Liveliness r = (Liveliness)readerQosPolicies.get(27L).getValue();
                rliveliness = r;
            }
            // The kind is compared by enum order first; the lease duration, which must not be
            // longer on the writer than on the reader, is checked only when the kinds pass.
            if( wliveliness.getKind().ordinal() < rliveliness.getKind().ordinal() ) {
                if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS kind",writerkey, readerkey);
            } else if( wliveliness.getLeaseDuration().compareTo(rliveliness.getLeaseDuration()) > 0) {
                if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration",writerkey, readerkey);
            } else {
                match = true;
            }
        }
        // Check on Reliability
        if( match ) {
            match = false;
            // Unlike the other stages, the defaults differ: a writer without the entry counts as
            // RELIABLE and a reader without it as BEST_EFFORT. The two kinds are then compared by
            // enum order.
            Reliability.Kind wrke = Reliability.Kind.RELIABLE;
            Reliability.Kind rrke = Reliability.Kind.BEST_EFFORT;
            if( writerQosPolicies != null && writerQosPolicies.get(26L) != null ) {
                final Reliability w = (Reliability)writerQosPolicies.get(26L).getValue();
                wrke =  w.getKind();
            }
            if( readerQosPolicies != null && readerQosPolicies.get(26L) != null ) {
                final Reliability r = (Reliability)readerQosPolicies.get(26L).getValue();
                rrke = r.getKind();
            }
            if( wrke.ordinal() < rrke.ordinal() ) {
                if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS",writerkey, readerkey);
            } else {
                match = true;
            }
        }
        // Check on DESTINATION_ORDER
        if( match ) {
            match = false;
            // Both sides default to BY_RECEPTION_TIMESTAMP, so the pair fails only when the
            // writer's kind comes before the reader's in the enum.
            DestinationOrder.Kind wdokrke = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
            DestinationOrder.Kind rdokrke = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
            if( writerQosPolicies != null && writerQosPolicies.get(37L) != null ) {
                final DestinationOrder w = (DestinationOrder)writerQosPolicies.get(37L).getValue();
                wdokrke =  w.getKind();
            }
            if( readerQosPolicies != null && readerQosPolicies.get(37L) != null ) {
                final DestinationOrder r = (DestinationOrder)readerQosPolicies.get(37L).getValue();
                rdokrke = r.getKind();
            }
            if( wdokrke.ordinal() < rdokrke.ordinal() ) {
                if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS",writerkey, readerkey);
            } else {
                match = true;
            }
        }
        // Check on Ownership
        if( match ) {
            match = false;
            // Ownership needs equal kinds rather than an ordering; both default to SHARED, so one
            // side set to any other kind against a side without the entry fails.
            Ownership.Kind wrokrke = Ownership.Kind.SHARED;
            Ownership.Kind rrokrke = Ownership.Kind.SHARED;
            if( writerQosPolicies != null && writerQosPolicies.get(31L) != null ) {
                final Ownership w = (Ownership)writerQosPolicies.get(31L).getValue();
                wrokrke = w.getKind();
            }
            if( readerQosPolicies != null && readerQosPolicies.get(31L) != null ) {
                final Ownership r = (Ownership)readerQosPolicies.get(31L).getValue();
                rrokrke = r.getKind();
            }
            if( wrokrke.ordinal() != rrokrke.ordinal() ) {
                if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS",writerkey, readerkey);
            } else {
                match = true;
            }
        }
        // lastly check partition
        if( match ) {
            // NOTE: The intersection of the rules can be empty
            //       but be different from the null rule
            final Collection<String> commonRules = matchPartitions(writerQosPolicies, readerQosPolicies, writerkey, readerkey, LOG);
            // An empty intersection rejects the pair even though every policy stage passed. A side
            // without partitions takes a single empty name, so two such sides match only if
            // wildcardMatches accepts two empty strings.
            if(commonRules.isEmpty()) {
                return false;
            } else return true;
        } else {
            // Reached when any policy stage failed; matchPartitions is not called in that case.
            return false;
        }
    }

    /*
     * Matches the QoS policies of a writer and a reader, ignoring partitions
     */
    @SuppressWarnings("unused")
    private static boolean matchQosWithoutPartition(
            final TLongObjectMap<Parameter<?>> writerQosPolicies,
            final TLongObjectMap<Parameter<?>> readerQosPolicies,
            final EntityKey writerkey,
            final EntityKey readerkey,
            final Logger LOG
    ){
        // Runs the same seven checks with the same defaults and in the same order as matchQos, but
        // each mismatch returns false at once instead of going through a flag.
        Durability.Kind wdke = Durability.Kind.VOLATILE;
        Durability.Kind rdke = Durability.Kind.VOLATILE;
        // Start with Duratibility
        if( writerQosPolicies != null && writerQosPolicies.get(29L) != null ) {
            final Durability w = (Durability)writerQosPolicies.get(29L).getValue();
            wdke =  w.getKind();
        }
        if( readerQosPolicies != null && readerQosPolicies.get(29L) != null ) {
            final Durability r = (Durability)readerQosPolicies.get(29L).getValue();
            rdke = r.getKind();
        }
        // Same durability rule as matchQos: the writer's kind must not come before the reader's in
        // enum order.
        if( wdke.ordinal() < rdke.ordinal() ) {
            if( LOG != null ) LOG.debug("Writer {} and reader {} mismatch on DURABILITY QoS",writerkey, readerkey);
            return false;
        }
        // Check on Deadline
        Duration wdeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
        Duration rdeadline = Duration.infiniteDuration(DDSIParticipantFactory.getServiceEnvironment());
        if( writerQosPolicies != null && writerQosPolicies.get(35L) != null ) {
            final Deadline w = (Deadline)writerQosPolicies.get(35L).getValue();
            wdeadline = w.getPeriod();
        }
        if( readerQosPolicies != null && readerQosPolicies.get(35L) != null ) {
            final Deadline r = (Deadline)readerQosPolicies.get(35L).getValue();
            rdeadline = r.getPeriod();
        }
        if( wdeadline.compareTo(rdeadline) > 0 ) {
            if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on DEADLINE QoS",writerkey, readerkey);
            return false;
        }
        // Check on Latency Budget
        Duration wlatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
        Duration rlatencyBudget = Duration.zeroDuration(DDSIParticipantFactory.getServiceEnvironment());
        if( writerQosPolicies != null && writerQosPolicies.get(39L) != null ) {
            final LatencyBudget w = (LatencyBudget)writerQosPolicies.get(39L).getValue();
            wlatencyBudget = w.getDuration();
        }
        if( readerQosPolicies != null && readerQosPolicies.get(39L) != null ) {
            final LatencyBudget r = (LatencyBudget)readerQosPolicies.get(39L).getValue();
            rlatencyBudget = r.getDuration();
        }
        if( wlatencyBudget.compareTo(rlatencyBudget) > 0 ) {
            if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on LATENCY_BUDGET QoS",writerkey, readerkey);
            return false;
        }
        // Check on Liveliness
        Liveliness wliveliness = new LivelinessPolicy().withAutomatic();
        Liveliness rliveliness = new LivelinessPolicy().withAutomatic();
        if( writerQosPolicies != null && writerQosPolicies.get(27L) != null ) {
            final Liveliness w = (Liveliness)writerQosPolicies.get(27L).getValue();
            wliveliness = w;
        }
        if( readerQosPolicies != null && readerQosPolicies.get(27L) != null ) {
            final Liveliness r = (Liveliness)readerQosPolicies.get(27L).getValue();
            rliveliness = r;
        }
        // Kind is tested before lease duration here too, so a kind mismatch is the one that gets
        // logged.
        if( wliveliness.getKind().ordinal() < rliveliness.getKind().ordinal() ) {
            if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS kind",writerkey, readerkey);
            return false;
        }
        if( wliveliness.getLeaseDuration().compareTo(rliveliness.getLeaseDuration()) > 0) {
            if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on LIVELINESS QoS lease duration",writerkey, readerkey);
            return false;
        }
        // Check on Reliability
        Reliability.Kind wrke = Reliability.Kind.RELIABLE;
        // Same uneven defaults as matchQos: a writer without the entry counts as RELIABLE and a
        // reader without it as BEST_EFFORT.
        Reliability.Kind rrke = Reliability.Kind.BEST_EFFORT;
        if( writerQosPolicies != null && writerQosPolicies.get(26L) != null ) {
            final Reliability w = (Reliability)writerQosPolicies.get(26L).getValue();
            wrke =  w.getKind();
        }
        if( readerQosPolicies != null && readerQosPolicies.get(26L) != null ) {
            final Reliability r = (Reliability)readerQosPolicies.get(26L).getValue();
            rrke = r.getKind();
        }
        if( wrke.ordinal() < rrke.ordinal() ) {
            if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on RELIABILITY QoS",writerkey, readerkey);
            return false;
        }
        // Check on DESTINATION_ORDER
        DestinationOrder.Kind wdokrke = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
        DestinationOrder.Kind rdokrke = DestinationOrder.Kind.BY_RECEPTION_TIMESTAMP;
        if( writerQosPolicies != null && writerQosPolicies.get(37L) != null ) {
            final DestinationOrder w = (DestinationOrder)writerQosPolicies.get(37L).getValue();
            wdokrke =  w.getKind();
        }
        if( readerQosPolicies != null && readerQosPolicies.get(37L) != null ) {
            final DestinationOrder r = (DestinationOrder)readerQosPolicies.get(37L).getValue();
            rdokrke = r.getKind();
        }
        if( wdokrke.ordinal() < rdokrke.ordinal() ) {
            if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on DESTINATION_ORDER QoS",writerkey, readerkey);
            return false;
        }
        // Check on Ownership
        Ownership.Kind wrokrke = Ownership.Kind.SHARED;
        Ownership.Kind rrokrke = Ownership.Kind.SHARED;
        if( writerQosPolicies != null && writerQosPolicies.get(31L) != null ) {
            final Ownership w = (Ownership)writerQosPolicies.get(31L).getValue();
            wrokrke = w.getKind();
        }
        if( readerQosPolicies != null && readerQosPolicies.get(31L) != null ) {
            final Ownership r = (Ownership)readerQosPolicies.get(31L).getValue();
            rrokrke = r.getKind();
        }
        // Only equal ownership kinds pass, as in matchQos.
        if( wrokrke.ordinal() != rrokrke.ordinal() ) {
            if( LOG != null ) LOG.debug("Writer {} and Reader {} mismatch on OWNERSHIP QoS",writerkey, readerkey);
            return false;
        }
        // All seven policy checks passed; partitions are never examined on this path.
        return true;
    }

    /**
     * Collects the effective partition rules shared by writer and reader. A side without the
     * policy, or whose policy has an empty name list, takes a list holding one empty name, so it
     * still goes through the wildcard matching. The result can contain repeats across pairs,
     * because it is a list.
     */
    private static Collection<String> matchPartitions(
            final TLongObjectMap<Parameter<?>> writerQosPolicies,
            final TLongObjectMap<Parameter<?>> readerQosPolicies,
            final EntityKey writerkey,
            final EntityKey readerkey,
            final Logger LOG
    ) {
        // The fresh lists are used only to hold the single empty name; when a side has a non-empty
        // policy, its list is replaced by whatever getName returns.
        Collection<String> wp = new ArrayList<String>();
        Collection<String> rp = new ArrayList<String>();
        Collection<String> commonRules = new ArrayList<String>();
        // A null map, a missing entry and an empty name list all lead to the same single empty
        // name. The policy entry is fetched twice, once for the emptiness test and once to read
        // it.
        if( writerQosPolicies != null && writerQosPolicies.get(41L) != null
                && !((Partition)writerQosPolicies.get(41L).getValue()).getName().isEmpty() ) {
            final Partition lhs = (Partition)writerQosPolicies.get(41L).getValue();
            wp = lhs.getName();
        } else {
            wp.add("");
        }
        if( readerQosPolicies != null && readerQosPolicies.get(41L) != null
                && !((Partition)readerQosPolicies.get(41L).getValue()).getName().isEmpty() ) {
            final Partition rhs = (Partition)readerQosPolicies.get(41L).getValue();
            rp = rhs.getName();
        } else {
            rp.add("");
        }
        // Every writer name is tried against every reader name, so the work grows with the product
        // of the two list sizes. If wildcardMatches accepts both pairs, writer ["a*"] and reader
        // ["ab", "ac"] yield ["ab", "ac"], the reader's specific names.
        for(final String l : wp) {
            for(final String r : rp) {
                // Only pairs that wildcardMatches accepts add anything; the branches below just
                // choose which of the two names go into the result.
                if (TextUtils.wildcardMatches(l,r)) {
                    // a match has been found!
                    // NOTE: The evaluation semantic of the partition rule takes into
                    //       account wildcard expansion to identify the actual effective
                    //       rules that match. This is more natural for the application
                    //       but it requires some conversion work since it is quite 
                    //       common to have write without partition which may match
                    //       a wildcard partition in the reader side
                    //       (/en/xxx x writer that talks with *.*.xxx reader)
                    if( l.contains("*") ) {
                        // the writer is a generic one ... to find the relevant 
                        // rule you should take the more specific part if it is from 
                        // the reader.
                        if (r.contains("*")) {
                            // both are generic: keep the writer's one, and the reader's one if different
                            commonRules.add(l);
                            // Two wildcard rules that are equal add one entry, while two different
                            // ones add both.
                            if(!l.equals(r)) {
                                commonRules.add(r);
                            }
                        } else {
                            // take the reader's specific rule
                            commonRules.add(r);
                        }
                    } else {
                        // most specific rule from the writer's one. 
                        if (r.contains("*")) {
                            // ok try to use the one from the writer's one
                            commonRules.add(l);
                        } else {
                            // both are not generic part ok commit both!
                            commonRules.add(l);
                            // Two literal names that are equal add one entry; if wildcardMatches
                            // also accepts two different literal names, both are kept.
                            if(!l.equals(r)) {
                                commonRules.add(r);
                            }
                        }
                    } 
                }
            }
        }
        if (rp.isEmpty()) {
            if( LOG != null ) LOG.debug("Writer {} and reader {} mismatch on PARTITION QoS",writerkey, readerkey);
        }
        // Returned as built, possibly with repeats from different pairs; matchQos only tests it
        // for emptiness.
        return commonRules;
    }

    /**
     * A single key shared by all instances; containsEntity overwrites its prefix before every
     * lookup, while the entity id given here stays fixed.
     */
    private static final EntityKey lookupKey = new EntityKey(EntityKey.ZERO_PREFIX, 449);


    /**
     * Writes the given prefix into the shared key, then asks the context's remote-participant
     * table whether it holds that key.
     */
    protected final boolean containsEntity(final byte[] remoteParticipantPrefix) {
        lookupKey.setGuidPrefix(remoteParticipantPrefix);
        return context.remoteParticipants.containsKey(lookupKey);
    }

    /**
     * For each reader proxy of the subscription and publication builtin writers, rebuilds the
     * proxy's cache from that writer's own cache and starts the writer's heartbeat. The heartbeat
     * start is repeated once per proxy, and a writer without proxies gets neither step. The casts
     * require subscriptionManager to be a Participant2, each proxy a RemoteProxy and the
     * publication builtin writer a ReliableWriter; otherwise a ClassCastException is thrown.
     */
    protected final void resetCaches(){
        // Rebuild the cache for the subscriptions
        for( final ReaderProxy rp : ((Participant2)context.subscriptionManager).builtinWriter.readerProxies.values()) {
            ((RemoteProxy)rp).rebuildCache(((Participant2)context.subscriptionManager).builtinWriter.getCache());
            ((Participant2)context.subscriptionManager).builtinWriter.startHeartbeat();
        }
        // Rebuild the cache for the publications
        for( final ReaderProxy rp : context.publicationManager.getBuiltinWriter().readerProxies.values()) {
            ((RemoteProxy)rp).rebuildCache(context.publicationManager.getBuiltinWriter().getCache());
            ((ReliableWriter)context.publicationManager.getBuiltinWriter()).startHeartbeat();
        }
    }
}
