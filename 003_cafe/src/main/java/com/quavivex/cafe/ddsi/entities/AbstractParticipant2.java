/*
 * Base for a DDSI discovery participant: the constructor picks a vendor id from the loaded DDS
 * service environment, applies the transport and network-interface settings, builds a 12-byte GUID
 * prefix and starts a timer pool. The prefix is made of the host id, process id and a per-class
 * participant counter, each written big-endian. Subclasses supply the remote proxy map, the SPDP
 * reader, load metrics, copying and termination, while this class exposes configuration, channels
 * and the interface selector to them.
 */
package com.quavivex.cafe.ddsi.entities;

import com.quavivex.cafe.ddsi.DDSIDiscoveryParticipant;
import com.quavivex.cafe.ddsi.DDSIException;
import com.quavivex.cafe.ddsi.entities.data.ParticipantData2;
import com.quavivex.cafe.ddsi.entities.struct.Guid;
import com.quavivex.cafe.ddsi.protocol.channels.ChannelManager;
import com.quavivex.cafe.ddsi.utils.DDSIConfiguration;
import com.quavivex.cafe.ddsi.utils.LoggerHolder;
import com.quavivex.cafe.ddsi.utils.NamedThreadFactory;
import com.quavivex.cafe.ddsi.utils.NetworkInterfaceSelector;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.omg.dds.core.ServiceEnvironment;
import org.slf4j.Logger;

public abstract class AbstractParticipant2 extends EntityBase implements DDSIDiscoveryParticipant, Context {

    public byte[] vendorId;

    public int participantId;

    public ScheduledThreadPoolExecutor timerExecutor;

    protected boolean useTcp = false;
    protected DDSIConfiguration configuration;

    public ChannelManager channels;

    protected NetworkInterfaceSelector networkInterface;

    protected static Random random = new Random();

    /**
     * Static counter shared by every instance; each constructor takes its current value as
     * participantId and then increments it.
     */
    private static int guidCounter = 0;
    private static final Logger LOG = LoggerHolder.LOG;

    public AbstractParticipant2(Properties props, ChannelManager channelManager)
            throws DDSIException {
        this(new DDSIConfiguration(props), channelManager);
    }

    public AbstractParticipant2(DDSIConfiguration config, ChannelManager channelManager)
            throws DDSIException {
        super(null, null);

        LicenseInfo.logUnlimitedLicense();
        // Any failure while creating or inspecting the service environment, including a Throwable,
        // leaves the gateway vendor id in place.
        try {
            ServiceEnvironment env = ServiceEnvironment.createInstance(AbstractParticipant.class
                    .getClassLoader());
            if (env.getClass().getName().equals("com.quavivex.cafe.core.ServiceEnvironmentImpl")) {
                this.vendorId = DDSIConfiguration.VENDOR_ID_CAFE;
            } else if (env.getClass().getName().startsWith("com.quavivex.cloud")) {
                this.vendorId = DDSIConfiguration.VENDOR_ID_CLOUD;
            } else {
                this.vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
            }
        } catch (Throwable t) {
            this.vendorId = DDSIConfiguration.VENDOR_ID_GATEWAY;
        }

        this.configuration = config;
        this.useTcp = configuration.NETWORK_TRANSPORT.value.equalsIgnoreCase("tcp");
        this.networkInterface = new NetworkInterfaceSelector(configuration.NETWORK_INTERFACE.value);

        // [4 bytes host id][4 bytes pid][4 bytes participant counter]
        byte[] prefix = new byte[12];
        // Each 32-bit id is split big-endian, so host id 0x0A0B0C0D fills bytes 0 to 3 with 0A,
        // 0B, 0C, 0D.
        int hostId = readHostId();
        prefix[0] = (byte) (hostId >> 24);
        prefix[1] = (byte) (hostId >> 16);
        prefix[2] = (byte) (hostId >> 8);
        prefix[3] = (byte) hostId;
        int pid;
        // The runtime name is parsed as text before '@', e.g. "12345@host" gives pid 12345, bytes
        // 00 00 30 39; a name without '@' throws inside substring and falls back to a random pid.
        try {
            pid = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName()
                    .substring(0, ManagementFactory.getRuntimeMXBean().getName().indexOf('@')));
        } catch (Throwable t) {
            pid = random.nextInt();
        }
        prefix[4] = (byte) (pid >> 24);
        prefix[5] = (byte) (pid >> 16);
        prefix[6] = (byte) (pid >> 8);
        prefix[7] = (byte) pid;

        // Reading and incrementing the counter in one locked block gives participants created
        // concurrently different ids.
        synchronized (LOG) {
            this.participantId = guidCounter;
            prefix[8] = (byte) (participantId >> 24);
            prefix[9] = (byte) (participantId >> 16);
            prefix[10] = (byte) (participantId >> 8);
            prefix[11] = (byte) participantId;
            guidCounter++;
        }

        this.guid = new Guid(prefix, 449);
        this.channels = channelManager;
        // Created after participantId is set because toString, and so the timer thread names such
        // as "P0 PartTimer", depend on it.
        this.timerExecutor = new ScheduledThreadPoolExecutor(
                configuration.TIMER_THREAD_POOL_SIZE.value.intValue(), new NamedThreadFactory(
                        this.toString() + " PartTimer"));

        LOG.info("Created a new participant '{}' with GUID: {}", this.toString(), guid);
        configuration.logConfigValues(LoggerHolder.CONFIG_LOG, this.toString());
    }

    @Override
    public final boolean isEnabled() {
        // Reports whether the configured transport string equals "tcp", ignoring case.
        return useTcp;
    }

    @Override
    public final DDSIConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public final NetworkInterfaceSelector getClock() {
        return networkInterface;
    }

    @Override
    public final ChannelManager getChannel() {
        return channels;
    }

    @Override
    public abstract Map<Guid, ParticipantData2> getRemoteProxies();

    @Override
    public abstract SpdpParticipantReader getScheduler();

    public abstract LoadMetric getLoad();
    
    @Override
    public abstract Context copy() throws Exception;

    @Override
    public abstract void terminate();

    @Override
    public int get_Id(){
        return this.participantId;
    }
    
    /**
     * Runs the external hostid command and parses its first output line as hex, truncated to int,
     * so "7f0101" gives 0x007f0101. If the command fails, or gives no line or non-hex text, the
     * exception is caught and a random id is used.
     */
    private static int readHostId() {
        try {
            Process p = Runtime.getRuntime().exec("hostid");
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream(),
                    com.quavivex.cafe.ddsi.messages.utilities.TextUtils.UTF8));
            p.waitFor();
            return (int) Long.parseLong(input.readLine(), 16);
        } catch (Exception e) {
            LOG.debug("Unable to retrieve hostid, will use random id to create the GUID prefix !");
            return random.nextInt();
        }
    }
    
    @Override
    public String toString() {
        // Short label from the participant counter, e.g. "P3"; used in logs and thread names.
        return new StringBuilder("P").append(this.participantId).toString();
    }

}
