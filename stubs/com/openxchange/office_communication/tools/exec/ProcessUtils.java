// Stand-in for the office_communication library's process helpers (written from their callers here).
package com.openxchange.office_communication.tools.exec;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ProcessUtils {

    private ProcessUtils() {
    }

    public static int getPidOfThis() throws Exception {
        return (int) ProcessHandle.current().pid();
    }

    /**
     * The resident set size as /proc/PID/status tells it (VmRSS, in kB).
     */
    public static Long getProcessResidentSetSizeInByte(final int nPID) throws Exception {
        final List<String> lLines = FileUtils.readLines(new File("/proc/" + nPID + "/status"), StandardCharsets.UTF_8);
        for (final String sLine : lLines) {
            if (sLine.startsWith("VmRSS:")) {
                final String sKB = StringUtils.substringBefore(StringUtils.substringAfter(sLine, ":").trim(), " ");
                return Long.parseLong(sKB) * 1024;
            }
        }
        throw new IllegalStateException("No VmRSS in /proc/" + nPID + "/status.");
    }
}
