package blackboard.platform.config;

/**
 * Serves the configuration that {@link blackboard.platform.BbServiceManager} has loaded.
 */
public class ConfigurationServiceFactory
{
  private static ConfigurationService _instance = null;

  /**
   * @throws IllegalStateException if the services are not initialized
   */
  public static ConfigurationService getInstance()
    {
      if (null == _instance)
        throw new IllegalStateException("Configuration service is not initialized");

      return _instance;
    }

  public static void setInstance(ConfigurationService instance)
    {
      _instance = instance;
    }
}
