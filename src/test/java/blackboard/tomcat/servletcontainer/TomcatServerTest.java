/*
 * Runs one server for the whole class: startServer sets the properties that the wrapper and
 * services read, redirects standard output, starts the wrapper on its own thread and polls until
 * it is ready. The tests then drive TomcatContainerAdapter and inspect Tomcat's host and contexts
 * directly, and stopServer checks that the configuration was released. The tests share that server
 * and the target/webapps tree, so each one uses its own app and folder names.
 */
package blackboard.tomcat.servletcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.tomcat.startup.ThreadDumpWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.catalina.Host;
import org.apache.catalina.ServerFactory;
import org.apache.catalina.core.StandardContext;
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
  /**
   * Receives all standard output once startServer redirects System.out, so the ready message can
   * be searched for later.
   */
  private static final ByteArrayOutputStream _out = new ByteArrayOutputStream();
  private static Thread _server;
  private static TomcatContainerAdapter _adapter;

  @BeforeClass
  public static void startServer() throws Exception
    {
      // These must be set before the start thread runs, since BbServiceManager.initFromSystemProps
      // reads blackboard.services.configfile during startup.
      System.setProperty("catalina.base", "apps/tomcat");
      System.setProperty("blackboard.wrapper.anchorfile", ANCHOR_FILE.getPath());
      System.setProperty("blackboard.wrapper.commandfile", COMMAND_FILE.getPath());
      System.setProperty("blackboard.services.configfile", "config/bb-config.properties");
      // Autoflush makes each println reach _out as soon as it is written.
      System.setOut(new PrintStream(_out, true));

      _server = new Thread(() -> ThreadDumpWrapper.main(new String[] { "start" }));
      _server.start();
      // the anchor file exists from the monitor's creation until the server is ready
      for (int i = 0; i < 600 && (!ThreadDumpWrapper.isInitialized() || ANCHOR_FILE.exists()); i++)
        Thread.sleep(100);
      // The wait gives up after 600 × 100 ms, about 60 s, without failing, so a server that never
      // became ready shows up as failed assertions in the tests.
      _adapter = new TomcatContainerAdapter();
    }

  @AfterClass
  public static void stopServer() throws Exception
    {
      // The stop call runs on this thread while the start call is still running on _server, and
      // join waits up to 30 s for that start call to return.
      ThreadDumpWrapper.main(new String[] { "stop" });
      _server.join(30000);
      assertFalse(_server.isAlive());
      // the listener released the services on after_stop
      assertThrows(IllegalStateException.class, ConfigurationServiceFactory::getInstance);
    }

  @Test
  public void startReportsReadyAndServesTheConfiguration()
    {
      // The captured output is the assertion message, so a failure shows everything the server
      // printed.
      assertTrue(_out.toString(), _out.toString().contains("==> Tomcat application server ready to accept requests"));
      assertFalse(ANCHOR_FILE.exists());
      // The port comes from config/bb-config.properties and must match the one that get()
      // hard-codes.
      assertEquals("18080", ConfigurationServiceFactory.getInstance().getBbProperty("bbconfig.appserver.portnumber"));
    }

  @Test
  public void createdCommandFileIsConsumed() throws Exception
    {
      // createNewFile returns false if a file is left over, which fails here before the monitor is
      // involved.
      assertTrue(COMMAND_FILE.createNewFile());
      // Polls up to 120 × 100 ms, about 12 s, for the monitor to delete the file.
      for (int i = 0; i < 120 && COMMAND_FILE.exists(); i++)
        Thread.sleep(100);
      assertFalse(COMMAND_FILE.exists());
    }

  @Test
  public void registeredFolderIsServedWithTomcatsWorkingDir() throws Exception
    {
      _adapter.registerWebApp(webApp("served"), "served");

      // Each index.html holds its folder's name, so the body shows which folder is being served.
      assertEquals("served", new String(get("/webapps/served/index.html").getInputStream().readAllBytes()));
      // Canonical forms are compared so that two spellings of the same directory still match.
      File tempDir = (File) context("/webapps/served").getServletContext().getAttribute("javax.servlet.context.tempdir");
      assertEquals(tempDir.getCanonicalFile(), _adapter.getWorkingDir("served").getCanonicalFile());
    }

  @Test
  public void registeringANameAgainDeploysNothingNew() throws Exception
    {
      File first = webApp("first");
      _adapter.registerWebApp(first, "again");
      // The contexts are counted after the first registration, so the check below shows that the
      // second one added none.
      int deployed = host().findChildren().length;

      _adapter.registerWebApp(webApp("second"), "again");

      assertEquals(deployed, host().findChildren().length);
      // The first folder stays as the document base, so the second registration did not replace
      // it.
      assertEquals(first.getPath(), context("/webapps/again").getDocBase());
    }

  @Test
  public void bbcswebdavIsMountedAtItsOwnPath() throws Exception
    {
      _adapter.registerWebApp(webApp("webdav"), "bbcswebdav");
      // The name bbcswebdav is served at /bbcswebdav rather than under /webapps.
      assertEquals(200, get("/bbcswebdav/index.html").getResponseCode());
    }

  @Test
  public void removeWebAppStopsTheAppAndDeletesItsConfigFragment() throws Exception
    {
      File dir = webApp("removed");
      _adapter.registerWebApp(dir, "removed");
      // The fragment is created inside the app folder and set as the context's config file, so
      // removal can be checked to delete it.
      File fragment = new File(dir, "removed.xml");
      Files.writeString(fragment.toPath(), "<Context/>");
      context("/webapps/removed").setConfigFile(fragment.getPath());
      // a folder that isn't deployed is left alone
      int deployed = host().findChildren().length;
      // webApp creates this folder but it is never registered, so the host's child count must stay
      // the same.
      _adapter.removeWebApp(webApp("unknown"));
      assertEquals(deployed, host().findChildren().length);

      _adapter.removeWebApp(dir);

      assertEquals(404, get("/webapps/removed/index.html").getResponseCode());
      assertFalse(fragment.exists());
    }

  @Test
  public void validURLIsTheFileURLWithoutUNC() throws Exception
    {
      File dir = webApp("url");
      // The expected value is the plain file: URL built by File.toURI.
      assertEquals(dir.toURI().toURL(), _adapter.getValidURL(dir));
    }

  /** A folder whose index.html holds its name. */
  private static File webApp(String name) throws IOException
    {
      // The canonical path is returned, so the docBase comparison uses the same string that
      // registration received.
      File dir = new File("target/webapps/" + name).getCanonicalFile();
      // The mkdirs result is ignored, so a folder left from an earlier run is reused and its
      // index.html overwritten.
      dir.mkdirs();
      Files.writeString(new File(dir, "index.html").toPath(), name);
      return dir;
    }

  private static HttpURLConnection get(String path) throws IOException
    {
      // Opening the connection sends nothing; the request goes out on the first getResponseCode or
      // getInputStream call.
      return (HttpURLConnection) new URL("http://localhost:18080" + path).openConnection();
    }

  private static Host host()
    {
      // This walks the running Catalina server down to the localhost host, so the checks read
      // Tomcat's own objects rather than the adapter's view.
      return (Host) ServerFactory.getServer().findService("Catalina").getContainer().findChild("localhost");
    }

  private static StandardContext context(String path)
    {
      // Contexts are looked up by their path, for example /webapps/served.
      return (StandardContext) host().findChild(path);
    }
}
