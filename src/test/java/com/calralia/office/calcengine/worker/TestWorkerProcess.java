/*
 * Runs the worker jar as a child java process and collects everything it prints on a background
 * thread. It also sends single HTTP requests to the worker's /calcengine/ endpoints on localhost.
 * start builds the process, records the port and blocks until the start line appears. Tests then
 * call http, waitForOutput and waitForExit, and close forcibly destroys the process. Output is
 * kept in a StringBuffer because the reader thread appends to it while test threads read it.
 */
package com.calralia.office.calcengine.worker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Test helper: runs the built worker jar as a process on localhost, keeps what it prints and talks
 * plain HTTP to it.
 */
public class TestWorkerProcess implements AutoCloseable {

    /**
     * Jar path from the system property worker.jar, falling back to the build output path.
     */
    public static final String JAR = System.getProperty("worker.jar", "target/calcengine-worker.jar");

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns the number for
     * a worker to bind.
     */
    public static int freePort() throws IOException {
        try (ServerSocket aSocket = new ServerSocket(0)) {
            return aSocket.getLocalPort();
        }
    }

    /**
     * Starts "java lJvmArgs -jar JAR lArgs" and does not wait.
     */
    public TestWorkerProcess(final List<String> lJvmArgs, final String... lArgs) throws IOException {
        // The command is java, the JVM options, -jar JAR, then the program arguments, e.g. java
        // -Dx=1 -jar JAR -p 8080.
        final List<String> lCommand = new ArrayList<String>(Arrays.asList("java"));
        lCommand.addAll(lJvmArgs);
        lCommand.addAll(Arrays.asList("-jar", JAR));
        lCommand.addAll(Arrays.asList(lArgs));
        // stderr is merged into stdout so the one reader thread sees both streams.
        m_aProcess = new ProcessBuilder(lCommand).redirectErrorStream(true).start();
        // Reads until end of stream, which comes when the process ends, and appends each line with
        // a '\n'.
        final Thread aReader = new Thread(() -> {
            try (BufferedReader aIn = new BufferedReader(new InputStreamReader(m_aProcess.getInputStream(), StandardCharsets.UTF_8))) {
                String sLine;
                while ((sLine = aIn.readLine()) != null)
                    m_sOutput.append(sLine).append('\n');
            } catch (IOException ex) {
                // ends with the process
            }
        });
        // Daemon, so a reader blocked on a live worker never keeps the test JVM from exiting.
        aReader.setDaemon(true);
        aReader.start();
    }

    /**
     * Starts a worker on localhost:nPort and waits for its start line.
     */
    public static TestWorkerProcess start(final int nPort, final String... lArgs) throws Exception {
        // Port and bind address come first, and extra arguments such as -s follow them.
        final List<String> lAll = new ArrayList<String>(Arrays.asList("-p", Integer.toString(nPort), "-i", "localhost"));
        lAll.addAll(Arrays.asList(lArgs));
        final TestWorkerProcess aWorker = new TestWorkerProcess(new ArrayList<String>(), lAll.toArray(new String[0]));
        // Set after construction because http builds its URL from m_nPort; a worker made directly
        // with the constructor keeps port 0.
        aWorker.m_nPort = nPort;
        // Waits up to 30000 ms for the start line; on timeout the exception carries all output so
        // far.
        if (!aWorker.waitForOutput("worker started successfully", 30000))
            throw new IllegalStateException("worker did not start:\n" + aWorker.output());
        return aWorker;
    }

    /**
     * Polls the collected output every 50 ms. Text already present returns true at once, even for
     * nMillis 0, because the deadline is checked only after a miss.
     */
    public boolean waitForOutput(final String sText, final long nMillis) throws InterruptedException {
        final long nEnd = System.currentTimeMillis() + nMillis;
        while (!output().contains(sText)) {
            if (System.currentTimeMillis() > nEnd)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    public String output() {
        return m_sOutput.toString();
    }

    /**
     * Returns the exit code, or throws with the output when the process is still running after
     * nMillis.
     */
    public int waitForExit(final long nMillis) throws InterruptedException {
        if (!m_aProcess.waitFor(nMillis, TimeUnit.MILLISECONDS))
            throw new IllegalStateException("worker still runs:\n" + output());
        return m_aProcess.exitValue();
    }

    /**
     * "STATUS BODY" of one request to http://localhost:PORT/calcengine/sPath.
     */
    public String http(final String sMethod, final String sPath, final String sBody) throws IOException {
        final HttpURLConnection aConnection = (HttpURLConnection) new URL("http://localhost:" + m_nPort + "/calcengine/" + sPath).openConnection();
        aConnection.setRequestMethod(sMethod);
        // A body is sent only when given, as UTF-8 JSON; with a null body the request carries no
        // payload.
        if (sBody != null) {
            aConnection.setDoOutput(true);
            aConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream aOut = aConnection.getOutputStream()) {
                aOut.write(sBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        final int nStatus = aConnection.getResponseCode();
        // For status 400 and up getInputStream throws, so the error stream is read instead; it can
        // be null, which yields an empty body.
        final InputStream aIn = (nStatus < 400) ? aConnection.getInputStream() : aConnection.getErrorStream();
        // The result is the status code, one space and the body, e.g. 200 {"error":"E_NONE"}.
        return nStatus + " " + ((aIn == null) ? "" : IOUtils.toString(aIn, StandardCharsets.UTF_8));
    }

    @Override
    public void close() {
        // Forcibly destroys the process whether or not it has already exited, so a test that fails
        // midway still kills its worker.
        m_aProcess.destroyForcibly();
    }

    public final Process m_aProcess;
    public int m_nPort = 0;
    /**
     * StringBuffer synchronizes each append and toString, since the reader thread writes while
     * test threads read.
     */
    private final StringBuffer m_sOutput = new StringBuffer();
}
