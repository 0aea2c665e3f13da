package com.quavivex.cafe.ddsi.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import org.junit.jupiter.api.Test;

class SystemUtilsLinuxTest {

    @Test
    void processIdAndExecNameOnLinux() {
        assumeTrue(SystemUtils.IS_LINUX && !SystemUtils.IS_ANDROID);
        SystemUtils utils = SystemUtils.Instance();
        assertTrue(utils instanceof SystemUtilsLinux);

        String pid = Long.toString(ProcessHandle.current().pid());
        assertEquals(pid, Integer.toString(utils.getProcessId()));
        assertEquals(pid, utils.getProcessId("fallback"));
        // The Linux fallback reads /proc/self/stat.
        assertEquals(pid, utils.getPidFallback("fallback"));
        // Simple name of the class whose static main started this JVM, then the pid.
        assertTrue(utils.getExecName().matches("[\\w$]+<" + pid + ">"), utils.getExecName());
    }
}
