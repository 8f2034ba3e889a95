package blackboard.platform.servlet;

import java.io.File;
import java.io.IOException;

/**
 * Deploys and removes web-app folders in the servlet container the platform runs in.
 */
public interface ContainerAdapter
{
  public void registerWebApp(File dir, String name);

  public void removeWebApp(File dir) throws IOException;

  public File getWorkingDir(String name);
}
