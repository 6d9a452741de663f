/*
 * Entry point of the calc engine worker. main() configures logging, then impl_start parses the
 * command line, chooses simulator or native servlet mode, starts the memory watchdog and hands
 * over to impl_startFromCode. That method builds a Jetty server with a Jersey ServletContainer
 * under /calcengine and blocks in join(). The static servlet fields MODE and WORKER_ID are set
 * before the servlet instance is created. main() maps the outcome to the exit code: 0 after the
 * server returns, 3 for a BindException, 1 for any other Throwable, while a help request exits
 * with 2 inside impl_start.
 */
package com.calralia.office.calcengine.worker;

import com.calralia.office.calcengine.client.CalcEngineHttpEntityReader;
import com.calralia.office.calcengine.client.CalcEngineHttpEntityWriter;
import com.calralia.office.calcengine.client.ECalcEngineMode;
import com.calralia.office.calcengine.servlets.CalcEngineServlet;
import com.calralia.office.tools.logging.ContextAwareLogHelp;
import com.calralia.office.tools.logging.ELogFramework;
import com.calralia.office.tools.logging.ELogLevel;
import com.calralia.office.tools.logging.LogFactory;
import com.calralia.office.tools.logging.impl.RequestLogFilter;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class WorkerMain {

	// - Static members --------------------------------------------------------
	
	private static Log LOG = null;
	public static final String DEFAULT_INTERFACE = "0.0.0.0";
	
    // - Members ---------------------------------------------------------------
	
	private ContextAwareLogHelp m_aLog = null;
	private MemoryWatchDog m_aMemWatch = null;
	
	// - Implementation --------------------------------------------------------
	
    public static void main(String[] lArgs) {
    	// bridge loggers
		LogFactory.establishLogBackStdOutMode();
		// These calls run before LOG is obtained, so the logger is created under the configured
		// framework.
		LogFactory.setLogFramework(ELogFramework.E_STD);
		JettyToApacheLoggingBridge.register();
		JettyToApacheLoggingBridge.enableDebug(false);
		LOG = LogFactory.getJclLog(WorkerMain.class);
		
    	try {
    		// run main routine
    		WorkerMain aWorker = new WorkerMain();
    		aWorker.impl_start(lArgs);
    	} catch (BindException exBind) {
			LOG.error("port already used ... exit(3)",exBind);
    		System.exit(3);
    	}catch (Throwable ex) {
			LOG.error("worker finished unexpected ... exit(1)",ex);
    		System.exit(1);
    	} 
    	
		// Reached only after impl_start returns, i.e. after the Jetty server's join() ends.
		LOG.info("worker finished successfully ...");
    	System.exit(0);
    }
    
    // ----------------------------------------------------------
    private void impl_start(String[] lArgs) throws Exception {
    	ContextAwareLogHelp aLog = mem_Log();
    	// parse incoming args
    	WorkerCommandLine aCmdLine = new WorkerCommandLine();
    	aCmdLine.parse(lArgs);
    	if (aCmdLine.needsHelp()) {
    		aCmdLine.printHelp();
    		// Exit code 2 separates a help request from success (0) and failure (1, 3).
    		System.exit(2);
    	}
    	
    	String sInterface = aCmdLine.getInterface();
    	int nPort = aCmdLine.getPort();
    	boolean bDoSimulation = aCmdLine.isSimulationOn();
    	boolean bDebugOn = aCmdLine.isDebugOn();
    	// May be null or empty; only a non-empty value configures auto-restore.
    	String sAutoRestorePath = aCmdLine.getAutoRestorePath();
    	
    	// fall back to the default interface
    	if (StringUtils.isEmpty(sInterface))
    		sInterface = DEFAULT_INTERFACE;
    	
    	// enter context for all logging awares
    	aLog.enterContext("worker-interface",sInterface);
    	aLog.enterContext("worker-port",Integer.toString(nPort));
    	
    	if (bDoSimulation) {
    		LOG.warn(aLog.forLevel(ELogLevel.E_WARNING).toLog("worker run in simulation mode ... " +
    																	"Please verify it was expected !"));
    		CalcEngineServlet.MODE = ECalcEngineMode.E_SIMULATOR;
		} else {
			// Logged through LOG.info, yet the message text is built at E_WARNING level, like the
			// simulation warning above.
			LOG.info(aLog.forLevel(ELogLevel.E_WARNING).toLog("worker run in native mode ..."));
			CalcEngineServlet.MODE = ECalcEngineMode.E_NATIVE;
			// Set only in native mode, e.g. port 4711 gives "ce-worker-local-4711"; in simulation
			// mode WORKER_ID keeps whatever value the servlet class already holds.
			CalcEngineServlet.WORKER_ID = "ce-worker-local-"+nPort;
		}

        // start memory watch dog
        mem_MemWatch().start();

    	// startup worker
    	impl_startFromCode(sInterface,nPort, bDebugOn, sAutoRestorePath);	
    }
    
    // ----------------------------------------------------------
    private void impl_startFromCode(String sInterface, int nPort, boolean bDebugOn, String sAutoRestorePath) throws Exception {
    	ContextAwareLogHelp aLog = mem_Log();
    	
        Server aServer = new Server(new InetSocketAddress(sInterface,nPort));
    	ServletContextHandler aHandler = new ServletContextHandler();
    	CalcEngineServlet aServlet = new CalcEngineServlet();
		Application aApp = new DefaultResourceConfig();
		
		aServlet.setServerPort(nPort);
		if (!StringUtils.isEmpty(sAutoRestorePath)) {
			LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("configure auto restore path '" + sAutoRestorePath + "' ..."));				
			aServlet.setAutoRestorePath(sAutoRestorePath);
		}
		
		// configure marshalling/unmarshalling
		LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("configure marshalling environment ..."));				
		// Registering the entity writer and reader as provider classes lets Jersey marshal request
		// and response bodies with them.
		Set<Class<?>> lClasses = aApp.getClasses();
        lClasses.add(CalcEngineHttpEntityWriter.class);
        lClasses.add(CalcEngineHttpEntityReader.class);
		
		// add servlets ...
		LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("worker register servlets ..."));
		// Added as a singleton so Jersey serves requests with this configured instance, which
		// carries the port and auto-restore path.
		aApp.getSingletons().add(aServlet);	
		
		ServletContainer aServletContainer = new ServletContainer(aApp); 
		aHandler.setContextPath("/calcengine");
		aHandler.addServlet(new ServletHolder(aServletContainer),"/*");
		
		// add filters ...
		if (bDebugOn) {
			LOG.debug(aLog.forLevel(ELogLevel.E_DEBUG).toLog("worker register log filter to record request/reponse pairs ..."));				
			// Installed only in debug mode and applied to all paths.
			aHandler.addFilter(RequestLogFilter.class, "/*", null);
		}
		
		aServer.setHandler(aHandler);
		
		LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("worker starts ..."));				
		aServer.start();
		LOG.info(aLog.forLevel(ELogLevel.E_INFO).toLog("worker started successfully ..."));				
		// start() returns once the server is listening; join() then blocks the main thread until
		// the server stops.
		aServer.join();
    }
    
    // ----------------------------------------------------------
    private ContextAwareLogHelp mem_Log() throws Exception {
    	// Created with the static LOG on first use, so it must not be called before main() has
    	// assigned LOG.
    	if (m_aLog==null) {
    		m_aLog = new ContextAwareLogHelp(LOG);
    	}
    	return m_aLog;
    }

    // ----------------------------------------------------------
    private MemoryWatchDog mem_MemWatch() throws Exception {
    	if (m_aMemWatch==null) {
            m_aMemWatch = new MemoryWatchDog();
    	}
    	return m_aMemWatch;
    }

}
