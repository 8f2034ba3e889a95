package blackboard.tomcat.startup;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import org.apache.catalina.startup.Bootstrap;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Wrapper class that monitors the existence of a file on disk, and issues a 
 * thread dump request via {@link WrapperManager#requestThreadDump() JavaService}
 * when the file exists.  If the file exists, it is also immediately deleted.
 * 
 */
public class ThreadDumpWrapper implements Runnable
{

  public enum WrapperAction { THREAD_DUMP };
  
  // system property that identifies the anchor file, which exists while
  // Tomcat is starting up
  private static final String WRAPPER_ANCHORFILE = "blackboard.wrapper.anchorfile";
  
  private static final String WRAPPER_COMMANDFILE = "blackboard.wrapper.commandfile";
  
  // sleep time in milliseconds when polling the file system for trigger actions
  private static final int SLEEP_TIME = 5000;  
 
  // the single instance of this class
  private static ThreadDumpWrapper _singleton = null;
  
  private File _anchorFile = null;
  private File _commandFile = null;
  
  // thread reference for checking for existence of request file
  private Thread _thread = null;

  private boolean _stopping = false;

  private final Object _semaphore = new Object();

  /**
   * Constructor, sets up internal variables.
   */
  public ThreadDumpWrapper()
    {
      // System.getProperty returns null when the property is unset, and new File(null) throws
      // NullPointerException, so both properties must be set before the first getInstance().
      _anchorFile = new File(System.getProperty(WRAPPER_ANCHORFILE));
      
      // Created at construction, so the anchor exists from the first getInstance(), ahead of
      // Tomcat's init event.
      createAnchorFile();
      
      _commandFile = new File(System.getProperty(WRAPPER_COMMANDFILE));
  
      // if a prior instance crashed, the command file may still exist
      clearCommandFile();
    }

  private void clearCommandFile()
    {
      // A failed delete is only logged; the file stays and triggers a dump on every poll.
      if (_commandFile.exists())
        if (! _commandFile.delete())
          log("Unable to remove command file " + _commandFile.toString());
    }

  /**
   * Executes the specified action.
   * 
   * @param action the action to perform on the server
   */
  private void performAction(WrapperAction action)
    {
      if (WrapperAction.THREAD_DUMP.equals(action))
        WrapperManager.requestThreadDump();
      else
        log("Unknown action specified: " + action.toString());
    }

  /**
   * Wrapper to reduce code clutter.
   * 
   * @param msg the message to add to stdout
   */
  private void log(String msg)
    {
      System.out.println("[ThreadDumpWrapper] " + msg);
    }

  /**
   * Starts the wrapper thread.
   */
  public void start()
    {
      _thread = new Thread(this, "ThreadDumpWrapper");
      // A daemon thread, so it never keeps the JVM alive once Tomcat's own threads end.
      _thread.setDaemon(true);
      _thread.start();
      
      log("ThreadDumpWrapper enabled.");
      log("Monitoring for existence of " + _commandFile.toString());
    }

  /**
   * Checks the system for the existence of the trigger file every SLEEP_TIME 
   * milliseconds.  If the file exists, the file is immediately deleted and a thread 
   * dump request is forwarded to the contained application server.
   * 
   * @throws IllegalStateException if run directly from any thread other than 
   *         the one created internally in the start() method.
   */
  @Override
  public void run()
    {
      // Only the thread created in start() may run the loop; calling run() directly would
      // otherwise block the caller indefinitely.
      if (Thread.currentThread() != _thread)
        throw new IllegalStateException("ThreadDumpWrapper.run() is a private method!");
      
      try
      {
	      while (!_stopping)
  	      {
	          try
	          {
	            if (_commandFile.exists())
	              {
                  // Deleting the file before the dump makes one file produce one dump; recreating
                  // it requests another.
                  clearCommandFile();
	                performAction(WrapperAction.THREAD_DUMP); 
	              }
	            
	            // A request is noticed up to 5 s after the file appears.
	            Thread.sleep(SLEEP_TIME);  
	          }
	          catch(Throwable t)
	          {
	            // These are the exceptions stop() can cause through interrupt; once _stopping is
	            // set they end the loop quietly.
	            if (_stopping && ((t instanceof InterruptedException) ||
	                              (t instanceof SocketException) ||
	                              (t instanceof InterruptedIOException)))
	            {
	              // the thread is being stopped; drop out of the loop without
	              // printing a stack trace
	              continue;
	            }
	            
	            log("Unexpected error in ThreadDumpWrapper.run() method.");
	            t.printStackTrace();
	            
	            // sleep any ways to avoid infinite logging
	            try { Thread.sleep(SLEEP_TIME); } catch(InterruptedException ie) { /* ignore */ }
	          }
	  	    }
      }
      finally
      {
       	// In finally, so stop() is woken even if the loop ends with an error.
       	synchronized (_semaphore)
       	{
       		_thread = null;
       		_semaphore.notify();
       	}
      }
    }

  /**
   * Stops the wrapper thread.
   * 
   * Control will not return to the caller until the thread actually 
   * terminates.  
   * 
   * @throws Exception 
   */
  public void stop() throws Exception
    {
      // Captured before the flag is set; the interrupt cuts the 5 s sleep short.
      Thread thread = _thread;
      
      _stopping = true;
      thread.interrupt();
      
      synchronized (_semaphore)
      {
      	// The loop covers spurious wakeups and interrupts of the caller; stop() returns only after
      	// run() has cleared _thread.
      	while (null != _thread)
      	{
      		try 
      		{
      			_semaphore.wait();
      		}
      		catch(InterruptedException ie) { /* continue */ }
      	}
      }
    }
  
  /**
   * Creates an empty anchor file if it does not exist yet. Errors are
   * written to standard error.
   */
  public void createAnchorFile()
    {
      // Does nothing if the file already exists; a failure is only reported and startup continues.
      if ((_anchorFile != null) && (! _anchorFile.exists()))
      {
        try
        {
          if (!_anchorFile.createNewFile())
            throw new IOException("Error creating " + _anchorFile);
        }
        catch(IOException ioe)
        {
          System.err.println("Unable to create anchor file " + _anchorFile);
          ioe.printStackTrace();
        }
      }
    }
  
  /**
   * Removes the anchor file if necessary. Errors are written to standard
   * error.
   */
  public void removeAnchorFile()
  {
    if ((_anchorFile != null) && 
        (_anchorFile.exists()) &&
        (!_anchorFile.delete()))
    {
      System.err.println("Unable to remove " + _anchorFile);
    }
  }
  
  /**
   * If the first passed argument is the textual string "start", the 
   * ThreadDumpWrapper is fired up before control is handed off to Tomcat's
   * Bootstrap class.
   * 
   * @param args command line arguments; if the first one is not "start",
   *        the call will be delegated to Tomcat without firing up the
   *        ThreadDumpWrapper.
   */
  public static void main(String[] args)
    {
      // Only "start" launches the monitor; any other command goes straight to Bootstrap.
      if ((args.length >= 1) && ("start".equals(args[0])))
      {
        try
        {
          // A second start in the same JVM is refused but still falls through to Bootstrap.
          if (isInitialized())
            throw new IOException("Start request received but wrapper was already initialized");

          ThreadDumpWrapper tdw = getInstance();

          tdw.start();
        }
        catch(IOException ioe)
        {
          ioe.printStackTrace();
          System.err.println("Unable to start ThreadDumpWrapper!");
          // fall through to Tomcat bootstrap
        }
      }
      
      // Runs in every case, even when the wrapper could not be started.
      Bootstrap.main(args);
    }

  public static boolean isInitialized()
    {
      return (null != _singleton);
    }

  /**
   * Returns the single instance of this class, creating it on first use.
   * 
   * @return the single instance of this class
   */
  public static ThreadDumpWrapper getInstance()
    {
      // Created lazily, and creating the instance also creates the anchor file.
      if (!isInitialized())
        _singleton = new ThreadDumpWrapper();
        
      return _singleton;
    }

}
