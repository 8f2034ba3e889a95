import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.tomcat.servletcontainer.TomcatContainerAdapter;
import blackboard.tomcat.startup.ThreadDumpWrapper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the server, deploys the folder given as the first argument under the name given as the
 * second, fetches its page, removes it again and stops the server.
 */
public class DeployWebApp
{
  public static void main(String[] args) throws Exception
    {
      File dir = new File(args[0]).getCanonicalFile();
      String name = args[1];

      Thread server = new Thread(() -> ThreadDumpWrapper.main(new String[] { "start" }));
      server.start();
      // the anchor file is removed once the server is ready
      File anchorFile = new File(System.getProperty("blackboard.wrapper.anchorfile"));
      while (!ThreadDumpWrapper.isInitialized() || anchorFile.exists())
        Thread.sleep(100);

      TomcatContainerAdapter adapter = new TomcatContainerAdapter();
      adapter.registerWebApp(dir, name);
      URL page = new URL("http://localhost:" + ConfigurationServiceFactory.getInstance()
                           .getBbProperty("bbconfig.appserver.portnumber") + "/webapps/" + name + "/");
      HttpURLConnection connection = (HttpURLConnection) page.openConnection();
      System.out.println("HTTP " + connection.getResponseCode());
      System.out.println(new String(connection.getInputStream().readAllBytes()));
      System.out.println("Working dir: " + adapter.getWorkingDir(name));

      adapter.removeWebApp(dir);
      System.out.println("After removal: HTTP " + ((HttpURLConnection) page.openConnection()).getResponseCode());

      ThreadDumpWrapper.main(new String[] { "stop" });
      server.join();
    }
}
