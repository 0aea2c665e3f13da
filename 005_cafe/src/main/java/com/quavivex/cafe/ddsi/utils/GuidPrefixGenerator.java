/*
 * Builds 12-byte GUID prefixes from a host id, a process id and a caller-supplied instance count,
 * using one lazily created shared instance. The constructor reads the host id from the output of
 * the external hostid command and the process id from the JVM runtime name. It falls back to
 * random ints when either read fails. nextCount hands out increasing counts that callers can pass
 * to createGuidPrefix.
 */
package com.quavivex.cafe.ddsi.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

import com.quavivex.cafe.ddsi.messages.utilities.TextUtils;

/**
 * Creates Guid Prefixes from the host id, the process id and an instance
 * count.
 */
public final class GuidPrefixGenerator
{

    private static final Logger LOG = Loggers.entitiesLogger;
    private static GuidPrefixGenerator instance = null;
    private int hostId = 0;
    private int processId = 0;
    private AtomicInteger counter = new AtomicInteger(0);
    /**
     * Field initializers run before the constructor body, so this is ready when readHostId and
     * readProcessId need their fallback.
     */
    private Random random = new Random();

    public static synchronized GuidPrefixGenerator getInstance()
    {
        if (instance == null) {
            instance = new GuidPrefixGenerator();
        }
        return instance;
    }

    private GuidPrefixGenerator()
    {
        this.hostId = readHostId();
        this.processId = readProcessId();
    }

    private int readHostId()
    {
        int result = 0;
        try {
            Process process =
                    java.lang.Runtime.getRuntime().exec("hostid");
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), TextUtils.UTF8));
            String line = null;
            process.waitFor();
            line = stdInput.readLine();
            // hostid prints hex; parsing as a long and then casting keeps the low 32 bits, so
            // 'ffffffff' becomes -1. Missing output or non-hex text throws and falls through to a
            // random id.
            result = (int) Long.parseLong(line, 16);
        } catch (Exception e) {
            LOG.debug("Unable to retrieve hostid, will use random id to create the GUID prefix !");
            result = random.nextInt();
        }
        return result;
    }

    private int readProcessId()
    {
        // the runtime name has the form "pid@host"
        try
        {
            // A runtime name without '@' makes substring throw, which also falls back to a random
            // id.
            return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName()
                    .substring(0,
                            ManagementFactory.getRuntimeMXBean().getName().indexOf('@')));
        } catch (Throwable t)
        {
            return random.nextInt();
        }
    }

    public final int nextCount()
    {
        return counter.getAndIncrement();
    }

    public final byte[] createGuidPrefix(int instanceCount)
    {
        // Each int is stored big-endian in four bytes, so hostId 0x0A0B0C0D fills bytes 0 to 3
        // with 0A 0B 0C 0D; processId and instanceCount follow in the same way.
        byte[] result = new byte[12];
        result[0] = (byte) (hostId >> 24);
        result[1] = (byte) (hostId >> 16);
        result[2] = (byte) (hostId >> 8);
        result[3] = (byte) (hostId);
        result[4] = (byte) (processId >> 24);
        result[5] = (byte) (processId >> 16);
        result[6] = (byte) (processId >> 8);
        result[7] = (byte) (processId);
        result[8] = (byte) (instanceCount >> 24);
        result[9] = (byte) (instanceCount >> 16);
        result[10] = (byte) (instanceCount >> 8);
        result[11] = (byte) (instanceCount);
        return result;
    }
}
