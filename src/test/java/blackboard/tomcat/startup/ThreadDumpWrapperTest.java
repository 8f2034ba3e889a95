/*
 * Tests the monitor object without starting Tomcat: construction clears a leftover command file,
 * stop ends its background thread, and calling run directly on the test thread throws
 * IllegalStateException.
 */
package blackboard.tomcat.startup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class ThreadDumpWrapperTest
{
  private static final File COMMAND_FILE = new File("target/monitor.cmd");

  @Before
  public void setFiles()
    {
      // Set before each test because the constructor uses the command file path, as the first test
      // shows.
      System.setProperty("blackboard.wrapper.anchorfile", "target/monitor.anchor");
      System.setProperty("blackboard.wrapper.commandfile", COMMAND_FILE.getPath());
    }

  @Test
  public void staleCommandFileIsClearedWhenTheMonitorIsMade() throws Exception
    {
      assertTrue(COMMAND_FILE.createNewFile());
      new ThreadDumpWrapper();
      assertFalse(COMMAND_FILE.exists());
    }

  @Test(timeout = 4000)
  public void stopReturnsOnceTheMonitorThreadHasEnded() throws Exception
    {
      ThreadDumpWrapper wrapper = new ThreadDumpWrapper();
      wrapper.start();
      // The half-second pause gives the monitor thread time to start so it can be found by its
      // name.
      Thread.sleep(500);
      Thread monitor = Thread.getAllStackTraces().keySet().stream()
        .filter(t -> "ThreadDumpWrapper".equals(t.getName())).findFirst().get();

      // stop() cuts the 5 s sleep short and waits for run() to finish
      wrapper.stop();
      // join is limited to 1 s, so a thread that outlives stop fails the assertion instead of
      // hanging the test.
      monitor.join(1000);
      assertFalse(monitor.isAlive());
    }

  @Test
  public void runFromAnotherThreadIsRefused()
    {
      assertThrows(IllegalStateException.class, new ThreadDumpWrapper()::run);
    }
}
