package blackboard.tomcat.servletcontainer;

import blackboard.platform.BbServiceManager;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.tomcat.startup.ThreadDumpWrapper;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

/**
 * {@link org.apache.catalina.LifecycleListener} for the Tomcat startup
 * process.  Initializes and shuts down the
 * {@link blackboard.platform.BbServiceManager} and reports when Tomcat
 * is ready to accept requests.
 *
 * 
 */
public class TomcatLifecycleListener implements LifecycleListener
  {
    // return code when service initialization fails
    private static final int SERVICE_INITIALIZATION_FAILURE = 100;
    
    // we'll give up after waiting this many milliseconds for the 
    // appserver to start
    private static final int MAX_SLEEP_TIME = 30000;
    
    // number of milliseconds to wait between connection attempts
    // when determining if the appserver is up
    private static final int SLEEP_TIME = 5000;
    
    // only try the actual system we're running on
    private static final String LOCALHOST = "127.0.0.1";

    /**
     * Used in the console messages unless setServiceName is called.
     */
    private String _serviceName = "Tomcat application server";
    private Date _startDate = null;
    
    // a flag to set true after a successful call to isRunning()
    private boolean _isRunning = false;

      
    public void setServiceName(String serviceName)
      {
        _serviceName = serviceName;
      }
    
    /**
     * Handle the lifecycle event. 
     */
    public void lifecycleEvent(LifecycleEvent event)
    {
      // Tomcat lifecycle event names; any other event type is ignored.
      if (Lifecycle.INIT_EVENT.equals(event.getType()))
      {
        // The anchor file marks that Tomcat is starting up; it is removed
        // again once Tomcat has started.
        ThreadDumpWrapper.getInstance().createAnchorFile(); 
        // Measured from init, so the reported duration covers everything from init until the port
        // answers.
        _startDate = new Date();
      }
      else if (Lifecycle.START_EVENT.equals(event.getType()))
      {
        try
        {
          // The services are needed by everything that follows, so failure ends the JVM with exit
          // code 100 instead of letting Catalina continue.
          BbServiceManager.initFromSystemProps();
        }
        catch(Exception e)
        {
          // We just can't try to bring up catalina if this fails.
          e.printStackTrace();
          System.exit(SERVICE_INITIALIZATION_FAILURE);
        }
      }
      else if (Lifecycle.AFTER_START_EVENT.equals(event.getType()))
      {
        // log a message to STDOUT
        handleTomcatStarted();
      }
      else if (Lifecycle.AFTER_STOP_EVENT.equals(event.getType()) || 
               Lifecycle.DESTROY_EVENT.equals(event.getType()))
      {
        // shut down the service manager whenever a stop or destroy event
        // is received
        BbServiceManager.shutdown();
      }
    }
    
    /**
     * Called from the <em>lifecycle</em> event handler after Tomcat has started.
     * Sleeps in increments of {@link #SLEEP_TIME}, up to a maximum of 
     * {@link #MAX_SLEEP_TIME} milliseconds, between attempts to determine if the 
     * Tomcat connector is accepting HTTP traffic on the port specified via configuration 
     * (typically via {@code bbconfig.appserver.portnumber}). 
     * <p>
     * If Tomcat is listening on the expected port, or the maximum wait time is exceeded, 
     * the elapsed time is written to standard output (via a call to 
     * {@link System#out System.out}{@code .println}) and displayed on the console.</p>
     */
    private void handleTomcatStarted()
    {
      // Determine if the server is actually listening on the expected port so we can 
      // print an accurate startup message.

      String portNumber = ConfigurationServiceFactory.getInstance().
                              getBbProperty("bbconfig.appserver.portnumber");
      
      // A missing or non-numeric property throws NumberFormatException out of the listener, and
      // then the anchor file is not removed.
      int port = Integer.parseInt(portNumber);
      Date sleepStart = new Date();
      
      // With 5000 ms waits and a 30000 ms limit, the port is tried at roughly 0, 5, 10, ... 30 s,
      // so up to seven attempts before giving up.
      while (!isRunning(port))
      {
          long elapsed = new Date().getTime() - sleepStart.getTime();
          if (elapsed >= MAX_SLEEP_TIME)
          {
            log("Waiting for more than " + MAX_SLEEP_TIME + 
                "ms for application server to start up... aborting.");
            break;
          }
                
          log("Application server not yet listening on port " + port + 
              "; waiting " + SLEEP_TIME + "ms before retrying."); 
          
          try 
          { 
            Thread.sleep(SLEEP_TIME); 
          }
          catch(InterruptedException ie) { ie.printStackTrace(); /* allow retry */ }
      }

      String elapsedTime = "";
      
      if (null != _startDate)
      {
        long elapsed = (new Date().getTime()) - _startDate.getTime();
        // Integer division truncates, so 12999 ms is reported as "12 seconds".
        elapsedTime = " (startup took " + (elapsed / 1000) + " seconds)"; 
      }
      
      // Holds the result of the last connection attempt made by the loop above.
      if (_isRunning)
        log(_serviceName + " ready to accept requests" + elapsedTime + ".");
      else
        log(_serviceName + " failed to start up successfully!" + elapsedTime + ".");

      // Tomcat has started, so remove the "anchor" file
      ThreadDumpWrapper.getInstance().removeAnchorFile();
    }
    
    /**
     * Attempts to connect to the specified port on the local host.
     * A side effect of calling this method is assignment of a boolean value
     * to the {@link #_isRunning} field, indicating whether the connection 
     * attempt was successful.
     * 
     * @param port the HTTP connection port for the Tomcat connector
     *
     * @return {@code true} if Tomcat is accepting HTTP traffic on the specified port,
     *          {@code false} if not
     */
    private boolean isRunning(int port)
    {
      Socket socket = null;
      
      try
      {
        // Only the loopback address is probed, so a connector bound only to another interface
        // counts as not running.
        socket = new Socket(LOCALHOST, port);
        _isRunning = true;
      }
      catch(IOException ioe)
      {
        _isRunning = false; // could be many things
      }
      finally
      {
        // The socket exists only to test the connection and is closed right away.
        if (null != socket)
          try { socket.close(); } catch(IOException ioe) { /* ignore */ }
      }
      return _isRunning;
    }

    /**
     * Writes a message to standard out.
     * 
     * @param message the message to write to standard out
     */
    private void log(String message)
    {
      System.out.println("==> " + message);
    }
}
