/*
 * Launches the startup wrapper in a child JVM that has a Tomcat base but no services configuration
 * file, and checks the process exit status.
 */
package blackboard.tomcat.servletcontainer;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class TomcatLifecycleListenerTest
{
  @Test
  public void startWithoutServiceConfigurationEndsTheJvmWith100() throws Exception
    {
      // no blackboard.services.configfile, so the services fail to start
      Process process = new ProcessBuilder(
          new File(System.getProperty("java.home"), "bin/java").getPath(),
          "-cp", System.getProperty("java.class.path"),
          "-Dcatalina.base=apps/tomcat",
          "-Dblackboard.wrapper.anchorfile=target/failed.anchor",
          "-Dblackboard.wrapper.commandfile=target/failed.cmd",
          "blackboard.tomcat.startup.ThreadDumpWrapper", "start")
        .inheritIO().start();

      // waitFor blocks with no time limit, so a child that never exits hangs this test rather than
      // failing it.
      assertEquals(100, process.waitFor());
    }
}
