package blackboard.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil
{
  /**
   * Returns the file: URL of the given file.
   */
  public static URL toURL(File file) throws MalformedURLException
    {
      return file.toURI().toURL();
    }
}
