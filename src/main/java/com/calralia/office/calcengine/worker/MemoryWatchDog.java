/*
 * Runs a background thread that wakes once a minute, reads this process's resident set size and
 * ends the JVM with exit code -1 when that size exceeds the configured worker memory limit in
 * bytes. start() creates and launches at most one thread, and only when the configured limit in
 * megabytes is at least 1. stop() clears the shared thread field under the same lock and
 * interrupts the thread, whose catch-all then ends run(). Both methods swap the field inside
 * synchronized(this) and start or interrupt the thread outside the lock, so a start() after stop()
 * can launch a fresh thread.
 */
package com.calralia.office.calcengine.worker;

import com.openxchange.office_communication.configuration.configitems.CalcEngineConfig;
import com.openxchange.office_communication.tools.exec.ProcessUtils;

import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryWatchDog implements Runnable {

    // - Static members --------------------------------------------------------

    private static final Logger LOG = LoggerFactory.getLogger(MemoryWatchDog.class);
	public static final String LOG_CATEGORY = "::Worker::WatchDog";
	/**
	 * Poll interval: 60 * 1000 ms, so one RSS check per minute.
	 */
	public static final long POLL_TIME_IN_MS = 60*1000;
	
    // - Members ---------------------------------------------------------------

	private Thread m_aRun = null;

    // - Implementation --------------------------------------------------------
	
	public MemoryWatchDog() throws Exception {

	}
	
	public void start() throws Exception {
		Thread aRun = null;
		synchronized (this) {
			// Returns early if a watch thread already exists, so repeated start() calls launch
			// only one thread.
			if (m_aRun!=null)
				return;
			CalcEngineConfig aCfg = CalcEngineConfig.access();
	    	Long nMemLimitInMB = aCfg.getWorkerMaxMemInMB();
	    	// A limit below 1 MB (0 or negative) disables watching; m_aRun stays null, so a later
	    	// start() reads the configuration again.
	    	if (nMemLimitInMB<1) {
				LOG.info(LOG_CATEGORY + " no memory limit configured. Watch dog will not be started.");
	    		return;
	    	}
			m_aRun = new Thread(this);
			aRun = m_aRun;
		}

		LOG.info(LOG_CATEGORY + " start ...");
		// Started outside the lock through the local copy, which keeps the reference even if
		// stop() clears m_aRun in the meantime.
		aRun.start();
	}

	public void stop() throws Exception {
		Thread aRun = null;
		synchronized (this) {
			if (m_aRun==null)
				return;
			
			aRun = m_aRun;
			// Clearing the field before interrupting lets a later start() create a new thread.
			m_aRun = null;
		}

		LOG.info(LOG_CATEGORY + " stop ...");
		
		// The interrupt wakes the wait() in run(), whose InterruptedException is swallowed by the
		// catch, so the thread ends.
		aRun.interrupt();
	}
	
	@Override
	public void run() {
		try {
	    	CalcEngineConfig aCfg = CalcEngineConfig.access();
	    	Long nMemLimitInMB = aCfg.getWorkerMaxMemInMB();
	    	// The comparison below uses this byte value; the megabyte value only appears in log
	    	// messages.
	    	Long nMemLimitInB = aCfg.getWorkerMaxMemInB();
	    	int nPID = ProcessUtils.getPidOfThis();
	    	Object aSleep = new Object();
	    	// A non-positive PID throws IllegalArgumentException, which the catch turns into the
	    	// end of watching.
	    	Validate.isTrue(nPID>0,"Could not retrieve PID.");
			LOG.info(LOG_CATEGORY + " watch for mem limit '" + nMemLimitInMB + "' MB");

	    	for(;;) {
	    		synchronized(aSleep) {
	    			// Waiting on a private monitor gives an interruptible sleep; nothing notifies
	    			// it, so only the timeout or an interrupt wakes it.
	    			aSleep.wait(POLL_TIME_IN_MS);
	    		}
	    		Long nRSS = ProcessUtils.getProcessResidentSetSizeInByte(nPID);
	    		if (nRSS>nMemLimitInB) {
    				String sMsg = LOG_CATEGORY + " process violates configured memory limit of '" + nMemLimitInMB +"' MB and will be killed.";
    				LOG.error(sMsg);
    				System.err.println(sMsg);
    				synchronized(aSleep) {
    					// A 250 ms pause separates the log and stderr output from System.exit(-1);
    					// an interrupt during this pause ends the thread without exiting, through
    					// the catch.
    					aSleep.wait(250);
    				}
	    			System.exit(-1);
	    		}
	    	}
		} catch (Throwable ex) {
			// interrupted by stop() or failed: end watching
		}
	}

}
