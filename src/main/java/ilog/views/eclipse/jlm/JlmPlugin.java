package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** JViews License Manager plugin. */
public class JlmPlugin extends AbstractUIPlugin
{
  /** The plugin ID. */
  public static final String PLUGIN_ID = "ilog.views.eclipse.jlm";

  /** The current instance of the plugin. */
  private static JlmPlugin currentInstance;

  /** Returns the current instance of the plugin. */
  public static
  JlmPlugin getCurrentInstance() {
    // Null before start() and after stop().
    return currentInstance;
  }
  
  public 
  void start(BundleContext context) throws Exception
  {
    super.start(context);
    // Published only after super.start() succeeds, and cleared before super.stop(), so callers
    // never see a stopped instance.
    currentInstance = this;
    // The license manager reads the keys file location from the preferences through this provider.
    Jlm.setKeysProvider(new JlmKeysProvider());
  }

  public
  void stop(BundleContext context) throws Exception
  {
    currentInstance = null;
    super.stop(context);
  }

}
