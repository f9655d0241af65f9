package ilog.views.eclipse.jlm;

import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

/**
 * {@link ilog.jlm.JlmKeysProvider} for the JViews License Manager Eclipse plugin.
 */
public class JlmKeysProvider
    implements ilog.jlm.JlmKeysProvider
{
  /** Name of the property specifying the JViews license keys file location in preferences. */
  final static String PROPERTY_KEYS_FILE_LOCATION = "KeysFile";

  /**
   * An empty location means no keys file; callers test for the empty string to mean "not set".
   */
  static
  String getDefaultKeysFileLocation() {
    return "";
  }

  /**
   * Only a file: URL counts, because callers turn the install location into a local directory.
   */
  private static boolean hasInstallation() {
    Location installationLocation = Platform.getInstallLocation();
    if (installationLocation == null)
      return false;
    URL installationURL = installationLocation.getURL();
    if (installationURL == null)
      return false;
    return "file".equals(installationURL.getProtocol());
  }

  /**
   * True only when the installation's own configuration directory is not the active configuration
   * scope location. In that case the installation preferences must be read straight from their
   * file.
   */
  static boolean hasInstallationConfiguration() {
    if (hasInstallation()) {
      File installationDirectory = IlvURLUtil.convertFileURLToFile(
              Platform.getInstallLocation().getURL());
      return !new File(installationDirectory, "configuration").equals(
              new ConfigurationScope().getLocation().toFile());
    }
    return false;
  }

  static String getKeysFileLocationInConfiguration()
  {
    Preferences prefs = new ConfigurationScope().getNode(JlmPlugin.PLUGIN_ID);
    return prefs.get(PROPERTY_KEYS_FILE_LOCATION, "");
  }

  /**
   * Reads the installation's prefs file directly. Without a separate installation configuration,
   * it falls back to the configuration scope.
   */
  static String getKeysFileLocationInInstallation() {
    if (!hasInstallationConfiguration())
      return getKeysFileLocationInConfiguration();

    File installationDirectory = IlvURLUtil.convertFileURLToFile(
            Platform.getInstallLocation().getURL());
    File configurationDirectory = new File(installationDirectory, "configuration");
    File preferencesDirectory = new File(configurationDirectory, ".settings");
    File preferencesFile = new File(preferencesDirectory, JlmPlugin.PLUGIN_ID + ".prefs");
    Properties prefs = new Properties();
    try {
      InputStream inputStream = new FileInputStream(preferencesFile);
      try {
        InputStream bufferedInputStream = new BufferedInputStream(inputStream);
        try {
          prefs.load(bufferedInputStream);
        } finally {
          bufferedInputStream.close();
        }
      } finally {
        inputStream.close();
      }
    } catch (FileNotFoundException fnf) {
      // No preferences file yet.
    } catch (IOException ioe) {
      JlmPlugin.getCurrentInstance().getLog().log(new Status(IStatus.ERROR, JlmPlugin.PLUGIN_ID, 0, "Failed to load preferences file " + preferencesFile, ioe));
    }
    String keysFileLocation = (String) prefs.get(PROPERTY_KEYS_FILE_LOCATION);
    // Properties returns null for an absent key, which maps to the default (empty) location.
    if (keysFileLocation == null)
      keysFileLocation = getDefaultKeysFileLocation();
    return keysFileLocation;
  }

  /**
   * Lookup order: preferences service first (workspace, then configuration), and the installation
   * prefs file only when that yields an empty string.
   */
  static String getKeysFileLocationFromPreferences()
  {
    // This call already redirects to both workspace and configuration if needed.
    IPreferencesService service = Platform.getPreferencesService();
    String keysFileLocation = service.getString(JlmPlugin.PLUGIN_ID, PROPERTY_KEYS_FILE_LOCATION, "", null);
    if (keysFileLocation.length() == 0) {
      keysFileLocation = getKeysFileLocationInInstallation();
    }
    return keysFileLocation;
  }
  
  /** Implements {@link ilog.jlm.JlmKeysProvider#getKeysFileLocation()}. */
  public URL getKeysFileLocation() {
    String keysFileLocation = getKeysFileLocationFromPreferences();
    // Empty means no keys file, so null is returned. A location that cannot become a URL is logged
    // as a warning and also yields null.
    if (!keysFileLocation.equals("")) {
      try {
        return IlvURLUtil.convertFilenameToURL(keysFileLocation, false);
      } catch (MalformedURLException mue) {
        String excMessage = "Invalid JViews license keys file location: "+ keysFileLocation;
        JlmPlugin.getCurrentInstance().getLog().log(new Status(IStatus.WARNING, JlmPlugin.PLUGIN_ID, 1, excMessage, mue));
        return null;
      }
    }
    else {
      // No location specified;
      return null;
    }
  }

  /** Implements {@link ilog.jlm.JlmKeysProvider#askForKeysFileLocation()}. */
  public int askForKeysFileLocation()
  {
    Display display = Display.getCurrent();
    // Display.getCurrent() is null off the UI thread, so the question is asked on the default
    // display's thread, and this thread waits for the answer.
    if (display == null) {
      final int[] result = new int[1];
      Display.getDefault().syncExec(new Runnable() {
        public void run() {
          result[0] = askForKeysFileLocation();
        }
      });
      return result[0];
    }
    Shell[] shells = display.getShells();
    // The first open shell becomes the dialog parent; with no shells the dialog has no parent.
    Shell activeShell = null;
    if (shells.length > 0)
      activeShell = shells[0];
    return JlmPreferencePage.showAsDialog(activeShell);
  }

}
