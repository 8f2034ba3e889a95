/*
 * Reads a properties file fully in the constructor and closes it even if loading fails, then
 * answers key lookups from memory; the two directory getters wrap specific keys as File objects.
 */
package blackboard.platform.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The platform's configuration, read from a properties file.
 */
public class ConfigurationService
{
  private final Properties _properties = new Properties();

  public ConfigurationService(File configFile) throws IOException
    {
      InputStream in = new FileInputStream(configFile);
      try
      {
        _properties.load(in);
      }
      finally
      {
        in.close();
      }
    }

  public String getBbProperty(String key)
    {
      return _properties.getProperty(key);
    }

  public File getBlackboardDir()
    {
      // A missing key makes getBbProperty return null, and new File(null) throws
      // NullPointerException.
      return new File(getBbProperty("bbconfig.blackboard.dir"));
    }

  public File getSharedContentDir()
    {
      return new File(getBbProperty("bbconfig.shared.content.dir"));
    }
}
