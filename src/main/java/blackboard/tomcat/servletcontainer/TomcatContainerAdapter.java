/*
 * Registers and removes web applications as child contexts of the "localhost" host in Tomcat's
 * "Catalina" service, which the constructor looks up once. registerWebApp maps a name to a context
 * path and adds a new StandardContext only when the host has no child at that path. removeWebApp
 * finds the child whose document base equals the given directory, then stops it, detaches it and
 * deletes its config fragment. The shared content directory is read from configuration on first
 * use and cached for getValidURL.
 */
package blackboard.tomcat.servletcontainer;

import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.servlet.ContainerAdapter;
import blackboard.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.ServerFactory;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.ContextConfig;

/**
 * Implementation of ContainerAdapter.
 * Used to configure a single Tomcat instance.
 * 
 */
public class TomcatContainerAdapter implements ContainerAdapter 
 {
  private static final String TOMCAT_CATALINA_HOST = "localhost";
  private static final String TOMCAT_CATALINA_SERVICE = "Catalina";

  //Name of the app base directory (keyword for hot deploy)
  private static final String CONTEXT_PATH_PREFIX = "/webapps/";

  private final Host _host;
  private String _sharedContentDir = null;
  
  public TomcatContainerAdapter()
    {
      super();

      // The Catalina service must already exist, and the cast assumes its container is an Engine.
      Engine engine = (Engine) ServerFactory.getServer().findService(TOMCAT_CATALINA_SERVICE).getContainer();
      _host = (Host) engine.findChild(TOMCAT_CATALINA_HOST);
    }

  public void registerWebApp(File dir, String name)
    {
      String contextPath = buildContextPath(name);
      
      // A second call with an already registered name does nothing and leaves the existing context
      // unchanged.
      if (notAlreadyDeployed(contextPath))
      {
        StandardContext context = new StandardContext();
        
        context.setDocBase(dir.getAbsolutePath());
        context.setPath(contextPath);
        context.setCrossContext(true);

        // ContextConfig reads the application's deployment configuration when the context starts,
        // so the new context gets its servlets.
        ContextConfig config = new ContextConfig();
        context.addLifecycleListener(config);
        
        _host.addChild(context);       
      }
    }
    
  
  // For directories below a UNC shared content directory, builds the URL
  // ourselves in the form file://\\myhost\myshare/path/to/war/file
  protected URL getValidURL(File dir) throws MalformedURLException
    {
      URL result = FileUtil.toURL(dir);
      String dirPath = dir.toString();
      
      // we only use this workaround if the shared content directory starts with
      // a UNC path
      boolean usingUNC = ((sharedContentDir().startsWith("\\\\")) || (sharedContentDir().startsWith("//")));
      
      if (usingUNC && (dirPath.startsWith(sharedContentDir())))
        result = new URL("file://" + dirPath);
      
      return result;
    }

  protected String sharedContentDir()
    {
      if (null != _sharedContentDir)
        return _sharedContentDir;
      
      // The value is stored on first call, so later configuration changes are not seen.
      _sharedContentDir = ConfigurationServiceFactory.getInstance().getSharedContentDir().toString();
      
      return _sharedContentDir;
    }

  public void removeWebApp(File dir) throws IOException
    {
      String[] contextPaths = getDeployedApps();

      for (String contextPath:contextPaths)
      {
        Context ctx = (Context) _host.findChild(contextPath);
        
        if (((ctx != null) && new File(ctx.getDocBase()).equals(dir)))
         {
            // If stop fails, the IOException is thrown before removeChild, so the context stays
            // attached to the host.
            try {((Lifecycle)ctx).stop();} catch (Exception exc) { exc.printStackTrace(); throw new IOException(exc.toString()); }
          _host.removeChild(ctx);
         
          // remove the config fragment, if there is one
          if (ctx.getConfigFile() != null)
          {
            File configFragment = new File(ctx.getConfigFile());
            if (configFragment.exists())
              if (!configFragment.delete()) 
                throw new IOException("Cannot remove config fragment "+configFragment);
          }
          // Only the first context whose doc base matches is removed. If none matches, the method
          // returns without error.
          return; // no need to look through the others
        }
      }
    }
  
  private String[] getDeployedApps()
    {
      Container cnt[] = _host.findChildren();
      List<String> list = new ArrayList<String>();
      for (Container element : cnt) 
        {
          // The cast assumes every child of the host is a Context.
          Context ctx = (Context)element;
          list.add(ctx.getPath());
        }
      String[] appList = new String[cnt.length];
      list.toArray(appList);
      return appList;
    }
  
  
  public File getWorkingDir(String name)
    {    
      File bbHome = (ConfigurationServiceFactory.getInstance()).getBlackboardDir();
      // For name "foo" this gives <bbHome>/apps/tomcat/work/Catalina/localhost/webapps_foo, which
      // lines up with the context path /webapps/foo.
      File workPath = new File(bbHome,"apps/tomcat/work/Catalina/localhost/webapps_"+name);
      return workPath;
    }

  
  private String buildContextPath(String name)
    {
      // "bbcswebdav" is mounted directly under the root as /bbcswebdav. Any other name x becomes
      // /webapps/x.
      if ("bbcswebdav".equals(name))
        return "/"+name; 
      
      return CONTEXT_PATH_PREFIX+name;
    }

  private boolean notAlreadyDeployed(String contextPath)
    {
      return (_host.findChild(contextPath) == null);
    }
 }
