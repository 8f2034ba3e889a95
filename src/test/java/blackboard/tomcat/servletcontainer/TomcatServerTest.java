package blackboard.tomcat.servletcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.tomcat.startup.ThreadDumpWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the server through ThreadDumpWrapper.main with the shipped configuration files, and
 * stops it the same way after the tests.
 */
public class TomcatServerTest
{
  private static final File ANCHOR_FILE = new File("target/test.anchor");
  private static final File COMMAND_FILE = new File("target/test.cmd");
  private static final ByteArrayOutputStream _out = new ByteArrayOutputStream();
  private static Thread _server;

  @BeforeClass
  public static void startServer() throws Exception
    {
      System.setProperty("catalina.base", "apps/tomcat");
      System.setProperty("blackboard.wrapper.anchorfile", ANCHOR_FILE.getPath());
      System.setProperty("blackboard.wrapper.commandfile", COMMAND_FILE.getPath());
      System.setProperty("blackboard.services.configfile", "config/bb-config.properties");
      System.setOut(new PrintStream(_out, true));

      _server = new Thread(() -> ThreadDumpWrapper.main(new String[] { "start" }));
      _server.start();
      // the anchor file exists from the monitor's creation until the server is ready
      for (int i = 0; i < 600 && (!ThreadDumpWrapper.isInitialized() || ANCHOR_FILE.exists()); i++)
        Thread.sleep(100);
    }

  @AfterClass
  public static void stopServer() throws Exception
    {
      ThreadDumpWrapper.main(new String[] { "stop" });
      _server.join(30000);
      assertFalse(_server.isAlive());
      // the listener released the services on after_stop
      assertThrows(IllegalStateException.class, ConfigurationServiceFactory::getInstance);
    }

  @Test
  public void startReportsReadyAndServesTheConfiguration()
    {
      assertTrue(_out.toString(), _out.toString().contains("==> Tomcat application server ready to accept requests"));
      assertFalse(ANCHOR_FILE.exists());
      assertEquals("18080", ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.portnumber"));
    }

  @Test
  public void createdCommandFileIsConsumed() throws Exception
    {
      assertTrue(COMMAND_FILE.createNewFile());
      for (int i = 0; i < 120 && COMMAND_FILE.exists(); i++)
        Thread.sleep(100);
      assertFalse(COMMAND_FILE.exists());
    }
}
