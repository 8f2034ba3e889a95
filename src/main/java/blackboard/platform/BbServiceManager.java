package blackboard.platform;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;

import java.io.File;
import java.io.IOException;

/**
 * Starts and stops the platform's services.
 */
public class BbServiceManager
{
  // system property that names the configuration file
  private static final String SERVICES_CONFIGFILE = "blackboard.services.configfile";

  /**
   * Loads the configuration from the file named by the system property
   * blackboard.services.configfile.
   *
   * @throws IOException if the property is unset or the file can't be read
   */
  public static void initFromSystemProps() throws IOException
    {
      String configFile = System.getProperty(SERVICES_CONFIGFILE);
      if (null == configFile)
        throw new IOException("System property " + SERVICES_CONFIGFILE + " is not set");

      ConfigurationServiceFactory.setInstance(new ConfigurationService(new File(configFile)));
    }

  /**
   * Releases the services.
   */
  public static void shutdown()
    {
      ConfigurationServiceFactory.setInstance(null);
    }
}
