/*
 * Builds RTPS GUID prefixes from a host id, the process id and a counter. The lazily created,
 * synchronized singleton reads the host id and pid once. createParticipantId hands out 0, 1, 2 and
 * so on, and createGUIDPrefix packs the three ints big-endian.
 */
package com.quavivex.cafe.ddsi.utils;

import com.quavivex.cafe.ddsi.messages.utilities.RtpsConstants;
import com.quavivex.cafe.ddsi.messages.utilities.StringHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class ParticipantIdFactory {

    private static final Logger LOG = Loggers.LOGGER_ENTITES;

    private static ParticipantIdFactory instance = null;

    public synchronized static ParticipantIdFactory Instance() {
        if (instance == null) {
            instance = new ParticipantIdFactory();
        }
        return instance;
    }

    private int hostid;
    private int pid;
    private AtomicInteger counter = new AtomicInteger(0);
    /**
     * Field initializers run before the constructor body, so this generator already exists when
     * getHostId or getPid fall back to a random value.
     */
    private Random randomObject = new Random();

    private ParticipantIdFactory() {
        hostid = getHostId();
        pid = getPid();

    }

    private int getHostId() {
        /* Executing the command */
        try {
            Process p = Runtime.getRuntime().exec("hostid");
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), StringHelper.utf8));
            p.waitFor();
            // The command's first line is parsed as hex into a long, and the cast keeps the low 32
            // bits, so "1f2e3d4c" gives 0x1F2E3D4C. Any failure, including a null line, yields a
            // random int.
            return (int) Long.parseLong(stdInput.readLine(), 16);
        } catch (Exception e) {
            LOG.debug("Unable to retrieve hostid, will use random id to create the GUID prefix !");
            return randomObject.nextInt();
        }
    }

    private int getPid() {
        try {
            // Takes the text before '@' in the runtime name as the pid; a missing '@' or
            // non-numeric text falls back to a random int.
            return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().substring(0,
                    ManagementFactory.getRuntimeMXBean().getName().indexOf('@')));
        } catch (Throwable e) {
            return randomObject.nextInt();
        }
    }

    public int createParticipantId() {
        return counter.getAndIncrement();
    }

    /**
     * Example: hostid 0x0A0B0C0D, pid 0x1234 and participantId 1 give 0A 0B 0C 0D 00 00 12 34 00
     * 00 00 01. Any bytes past index 11 stay zero.
     */
    public byte[] createGUIDPrefix(int participantId) {
        byte[] guidPrefix = new byte[RtpsConstants.GUID_PREFIX_LENGTH];

        guidPrefix[0] = (byte) (hostid >> 24);
        guidPrefix[1] = (byte) (hostid >> 16);
        guidPrefix[2] = (byte) (hostid >> 8);
        guidPrefix[3] = (byte) hostid;
        guidPrefix[4] = (byte) (pid >> 24);
        guidPrefix[5] = (byte) (pid >> 16);
        guidPrefix[6] = (byte) (pid >> 8);
        guidPrefix[7] = (byte) pid;
        guidPrefix[8] = (byte) (participantId >> 24);
        guidPrefix[9] = (byte) (participantId >> 16);
        guidPrefix[10] = (byte) (participantId >> 8);
        guidPrefix[11] = (byte) participantId;

        return guidPrefix;
     }
 }
