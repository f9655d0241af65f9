package ilog.views.eclipse.jlm;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class for handling JlmI18N
 */
class JlmI18N
{
  /**
   * Locale the cached bundle was loaded for; compared by reference, so a distinct but equal
   * default Locale also causes a reload.
   */
  static private Locale _bundleLocale;
  static private ResourceBundle _bundle;

  // This function makes sure we always have a bundle for the current locale.
  static ResourceBundle getResourceBundle()
  {
    Locale currentLocale = Locale.getDefault();
    if(_bundle==null || _bundleLocale!=currentLocale)
    {
      _bundle = ResourceBundle.getBundle("ilog.views.eclipse.jlm.jlm",currentLocale, JlmI18N.class.getClassLoader());
      _bundleLocale = currentLocale;
    }
    return _bundle;
  }
  
  static String getString(String key) {
    return getResourceBundle().getString(key);
  }
}
