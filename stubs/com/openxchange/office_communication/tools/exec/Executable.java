// Stand-in for the office_communication library's process runner (written from its callers here).
package com.openxchange.office_communication.tools.exec;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Starts one process and hands each line it prints to the sinks and to every registered watcher.
 */
public class Executable {

    public void setExecutable(final String sExecutable) {
        m_sExecutable = sExecutable;
    }

    public void addArgument(final String sArgument) {
        m_lArguments.add(sArgument);
    }

    public void setWorkingPath(final String sPath) {
        m_sWorkingPath = sPath;
    }

    public void setForward4StdOut(final Consumer<String> aSink) {
        m_aStdOutSink = aSink;
    }

    public void setForward4StdErr(final Consumer<String> aSink) {
        m_aStdErrSink = aSink;
    }

    public void registerWatcher(final Consumer<String> aWatcher) {
        m_lWatchers.add(aWatcher);
    }

    /**
     * Starts the process and returns; aFinished counts down once the process has ended.
     */
    public synchronized void runAsync(final CountDownLatch aFinished) throws Exception {
        final List<String> lCommand = new ArrayList<String>();
        lCommand.add(m_sExecutable);
        lCommand.addAll(m_lArguments);
        final ProcessBuilder aBuilder = new ProcessBuilder(lCommand);
        if (m_sWorkingPath != null)
            aBuilder.directory(new File(m_sWorkingPath));
        final Process aProcess = aBuilder.start();
        m_aProcess = aProcess;

        final Thread aOut = impl_forward(aProcess.getInputStream(), m_aStdOutSink);
        final Thread aErr = impl_forward(aProcess.getErrorStream(), m_aStdErrSink);
        final Thread aWait = new Thread(() -> {
            try {
                aProcess.waitFor();
                aOut.join();
                aErr.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            aFinished.countDown();
        });
        aWait.setDaemon(true);
        aWait.start();
    }

    public synchronized boolean isAlive() {
        return m_aProcess != null && m_aProcess.isAlive();
    }

    /**
     * Ends the process, forcibly when it does not end within a second.
     */
    public void kill() throws Exception {
        final Process aProcess;
        synchronized (this) {
            aProcess = m_aProcess;
        }
        if (aProcess == null)
            return;
        aProcess.destroy();
        if (!aProcess.waitFor(1, TimeUnit.SECONDS))
            aProcess.destroyForcibly().waitFor();
    }

    private Thread impl_forward(final InputStream aStream, final Consumer<String> aSink) {
        final Thread aThread = new Thread(() -> {
            try (BufferedReader aReader = new BufferedReader(new InputStreamReader(aStream, StandardCharsets.UTF_8))) {
                String sLine;
                while ((sLine = aReader.readLine()) != null) {
                    if (aSink != null)
                        aSink.accept(sLine);
                    for (final Consumer<String> aWatcher : m_lWatchers)
                        aWatcher.accept(sLine);
                }
            } catch (Exception ex) {
                // the stream ends with the process
            }
        });
        aThread.setDaemon(true);
        aThread.start();
        return aThread;
    }

    private String m_sExecutable = null;
    private final List<String> m_lArguments = new ArrayList<String>();
    private String m_sWorkingPath = null;
    private Consumer<String> m_aStdOutSink = null;
    private Consumer<String> m_aStdErrSink = null;
    private final List<Consumer<String>> m_lWatchers = new CopyOnWriteArrayList<Consumer<String>>();
    private Process m_aProcess = null;
}
