package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;
import ilog.views.eclipse.jlm.util.GridDataUtil;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The JViews License Manager preference page.
 */
public class JlmPreferencePage
  extends PreferencePage
  implements IWorkbenchPreferencePage
{
  /** Internal debugging. */
  final static boolean verbose = false; 
  /** Help context ID. */
  final static String helpContextId = JlmPlugin.PLUGIN_ID + ".jlm_preferences_context";
  
  /**
   * Bumped whenever performOk changes the effective keys location. showAsDialog compares it before
   * and after the dialog to detect changes applied without OK.
   */
  static int modCount = 0;
  
  protected IPreferenceStore doGetPreferenceStore()
  {
    // Requires the plugin to be started, since getCurrentInstance() is null otherwise.
    return JlmPlugin.getCurrentInstance().getPreferenceStore();
  }

  private final static String ECLIPSE_PREFS_VERSION_PROPERTY = "eclipse.preferences.version";
  private final static String ECLIPSE_PREFS_VERSION_VALUE = "1";

  /**
   * Workspace (instance scope) value only; empty when unset.
   */
  private static
  String getKeysFileLocationInWorkspace()
  {
    IScopeContext context = new InstanceScope();
    Preferences prefs = context.getNode(JlmPlugin.PLUGIN_ID);
    return prefs.get(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, "");
  }

  private static
  String getKeysFileLocationInConfiguration()
  {
    return JlmKeysProvider.getKeysFileLocationInConfiguration();
  }

  /**
   * A workspace value wins; an empty one falls back to the configuration scope.
   */
  private static
  String getKeysFileLocationInWorkspaceOrConfiguration() {
    String keysFileLocation = getKeysFileLocationInWorkspace();
    if (keysFileLocation.equals(""))
      keysFileLocation = getKeysFileLocationInConfiguration();
    return keysFileLocation;
  }
  
  private static
  String getKeysFileLocationInInstallation() {
    return JlmKeysProvider.getKeysFileLocationInInstallation();
  }

  private static
  String getKeysFileLocation()
  {
    return JlmKeysProvider.getKeysFileLocationFromPreferences(); 
  }

  /**
   * Stores the location in one scope and clears it from the scope that would shadow it. Storage
   * errors are logged, not thrown.
   */
  private static
  void setKeysFileLocation(String fileLocation, boolean workspaceScope)
  {
    try {
    if (workspaceScope) {
      {
        IScopeContext context = new InstanceScope();
        Preferences prefs = context.getNode(JlmPlugin.PLUGIN_ID);
        prefs.put(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, fileLocation);
        prefs.flush();
        // Clearing the workspace value also drops any configuration-scope value when a separate
        // installation configuration exists. That stale value would otherwise win over the
        // installation prefs file in getKeysFileLocationFromPreferences.
        if (fileLocation.equals("") && JlmKeysProvider.hasInstallationConfiguration()) {
          IScopeContext configurationContext = new ConfigurationScope();
          Preferences configurationPrefs = configurationContext.getNode(JlmPlugin.PLUGIN_ID);
          configurationPrefs.remove(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION);
          configurationPrefs.flush();
        }
      }
    } else {    
      if (JlmKeysProvider.hasInstallationConfiguration()) {
        File installationDirectory = IlvURLUtil.convertFileURLToFile(
                Platform.getInstallLocation().getURL());
        File configurationDirectory = new File(installationDirectory, "configuration");
        File preferencesDirectory = new File(configurationDirectory, ".settings");
        File preferencesFile = new File(preferencesDirectory, JlmPlugin.PLUGIN_ID + ".prefs");  
        try {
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
          }
          // An empty location removes the entry instead of storing an empty value.
          if (!fileLocation.equals(""))
            prefs.put(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, fileLocation);
          else
            prefs.remove(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION);
          // Ensures the version entry is present. If it is the only entry left, the file is
          // deleted instead of written.
          if (prefs.get(ECLIPSE_PREFS_VERSION_PROPERTY) == null)
            prefs.put(ECLIPSE_PREFS_VERSION_PROPERTY, ECLIPSE_PREFS_VERSION_VALUE);
          if(prefs.size() == 1){
            // Only the version property is left.
            preferencesFile.delete();
          }
          else {
            OutputStream outputStream = new FileOutputStream(preferencesFile);
            try {
              OutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
              try {
                prefs.store(bufferedOutputStream, null);
              } finally {
                bufferedOutputStream.close();
              }
            } finally {
              outputStream.close();
            }
          }
        } catch (IOException ioe) {
          // Wrapped so the outer catch logs it like any other preference failure.
          throw new BackingStoreException("Failed to modify preferences file " + preferencesFile, ioe);
        }
        // The value now lives in the installation file. A configuration-scope copy would be read
        // first and hide it, so it is removed.
        IScopeContext context = new ConfigurationScope();
        Preferences prefs = context.getNode(JlmPlugin.PLUGIN_ID);
        prefs.remove(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION);
        prefs.flush();
      }
      else {
        IScopeContext context = new ConfigurationScope();
        Preferences prefs = context.getNode(JlmPlugin.PLUGIN_ID);
        if (!fileLocation.equals(""))
          prefs.put(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, fileLocation);
        else
          prefs.remove(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION);
        prefs.flush();
      }
      // Both non-workspace branches remove the workspace value, which would otherwise take
      // precedence over the setting just saved.
      IScopeContext context = new InstanceScope();
      Preferences prefs = context.getNode(JlmPlugin.PLUGIN_ID);
      prefs.remove(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION);
      prefs.flush();
    }
    } catch(BackingStoreException ex) {
      JlmPlugin.getCurrentInstance().getLog().log(new Status(IStatus.ERROR, JlmPlugin.PLUGIN_ID, 2, "Failed to save preferences", ex));
    }
  }

  /**
   * True when a value differing from the default (empty) is stored in the workspace, or, with a
   * separate installation configuration, in the workspace or configuration scope.
   */
  private static 
  boolean hasKeysFileLocationLocalOverride() {
    if (JlmKeysProvider.hasInstallationConfiguration()) {
      return !getKeysFileLocationInWorkspaceOrConfiguration().equals(JlmKeysProvider.getDefaultKeysFileLocation());
    } else {
      return !getKeysFileLocationInWorkspace().equals(JlmKeysProvider.getDefaultKeysFileLocation());
    }
  }
  
  Button scopeButton;
  Text locationField;

  protected 
  Control createContents(Composite parent)
  {
    Composite composite = new Composite(parent, SWT.NONE);
    Label statementLabel = new Label(composite, SWT.LEFT | SWT.WRAP);
    statementLabel.setText(JlmI18N.getString("PreferencePage.Introduction"));
    scopeButton = new Button(composite, SWT.CHECK);
    scopeButton.setText(JlmI18N.getString("PreferencePage.WorkspaceScope"));
    // The checkbox starts checked only when such an override exists.
    boolean usesScopeButton = hasKeysFileLocationLocalOverride();
    scopeButton.setSelection(usesScopeButton);
    {
      Composite locationComposite = new Composite(composite, SWT.NONE);
      Label locationLabel = new Label(locationComposite, SWT.LEFT);
      locationLabel.setText(JlmI18N.getString("PreferencePage.Location"));
      locationField = new Text(locationComposite, SWT.BORDER);
      // Shows the value of the scope the checkbox selects, not the effective location.
      locationField.setText(usesScopeButton?
                            getKeysFileLocationInWorkspace():
                            getKeysFileLocationInInstallation());
      Button locationButton = new Button(locationComposite, SWT.PUSH);
      locationButton.setText(JlmI18N.getString("PreferencePage.Browse"));
      // Layout of location composite.
      locationComposite.setLayout(new GridLayout(3, false));
      // 1. Location label.
      locationLabel.setLayoutData(GridDataUtil.createHBoxGridData(SWT.CENTER, false));
      // 2. Location field.
      locationField.setLayoutData(GridDataUtil.createHBoxGridData(SWT.CENTER, true));
      // 3. Location button.
      locationButton.setLayoutData(GridDataUtil.createHBoxGridData(SWT.CENTER, false));    
      // Event handlers.
      scopeButton.addSelectionListener(new SelectionListener(){
        public void widgetSelected(SelectionEvent e) {
          boolean workspaceScope = scopeButton.getSelection();
          String newFileLocation = workspaceScope?
                                   getKeysFileLocationInWorkspace():
                                   getKeysFileLocationInInstallation();
          locationField.setText(newFileLocation);
        }
        public void widgetDefaultSelected(SelectionEvent e) {}
      });
      class LocationFieldListener 
        implements ModifyListener
      {
        void locationFieldChanged() {
          String keysFileLocation = locationField.getText();
          boolean locationIsValid;
          // Empty is valid and means no keys file. Otherwise the path must name an existing file
          // that is not a directory.
          if (keysFileLocation.length() == 0)
            locationIsValid = true;
          else {
            File keysFile = new File(keysFileLocation);
            locationIsValid = keysFile.exists() && !keysFile.isDirectory();
          }
          JlmPreferencePage.this.setValid(locationIsValid);
        }
        public void modifyText(ModifyEvent e) {
          locationFieldChanged();
        }
      }
      LocationFieldListener locationFieldListener = new LocationFieldListener();
      locationField.addModifyListener(locationFieldListener);
      // Runs once so the page validity matches the initial text; the listener fires only on later
      // edits.
      locationFieldListener.locationFieldChanged();
      locationButton.addSelectionListener(new SelectionListener(){
        public void widgetSelected(SelectionEvent e) {
          FileDialog dialog = new FileDialog(getShell());
          // The filter matches only files named exactly keys.jlm.
          dialog.setFilterExtensions(new String[] { "keys.jlm" });
          dialog.setFilterNames(new String[] {
                JlmI18N.getString("PreferencePage.FileFilterDescription") + " (keys.jlm)"
          });
          String newFile = dialog.open();
          if (newFile != null) {
            locationField.setText(newFile);
          }
        }
        public void widgetDefaultSelected(SelectionEvent e) {}
      });
    }
    // Common part of layout.
    composite.setLayout(new GridLayout(1, false));
    {
      GridData gd = GridDataUtil.createVBoxGridData(SWT.TOP);
      // Without a width hint the wrapping label would size to its whole text on one line.
      gd.widthHint = 300;
      statementLabel.setLayoutData(gd); 
    }
    scopeButton.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
    locationField.getParent().setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
    return composite;
  }

  public boolean performOk()
  {
    // Compares the effective URL before and after saving. Keys are reported changed when a
    // location appears, disappears or differs as a string.
    boolean workspaceScope = scopeButton.getSelection();
    JlmKeysProvider jlmKeysProvider = new JlmKeysProvider();
    URL oldFileLocation = jlmKeysProvider.getKeysFileLocation();
    setKeysFileLocation(locationField.getText(), workspaceScope);
    URL newFileLocation = jlmKeysProvider.getKeysFileLocation();
    // License keys may have changed if the keys file location changed.
    if (oldFileLocation == null) {
      if (newFileLocation != null) {
        ++modCount;
        Jlm.keysChanged();
      }
      // Else no license before, and no license after.
    } else {
      if (newFileLocation == null || !oldFileLocation.toString().equals(newFileLocation.toString())) {
        ++modCount;
        Jlm.keysChanged();
      }
      // Else same license before and after.
    }
    return true;
  }

  public boolean performCancel()
  {
    // Nothing to undo.
    return true;
  }

  public 
  void performDefaults() {
    // The checkbox is recomputed from stored values, not from the text just put in the field.
    locationField.setText(JlmKeysProvider.getDefaultKeysFileLocation());
    scopeButton.setSelection(hasKeysFileLocationLocalOverride());
    super.performDefaults();
  }

  public void init(IWorkbench aWorkbench)
  {
  }

  public void setTitle(String title)
  {
    // The argument is ignored; the title is always the same.
    super.setTitle("JViews License Manager");
  }

  public void createControl(Composite parent)
  {
    super.createControl(parent);
    // getControl() is only non-null after super.createControl(), so the help context is attached
    // afterwards.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), helpContextId);
  }

  /**
   * Returns 2 when closed with OK. Returns 1 when closed otherwise but keys were still changed,
   * for example Apply then Cancel, since Apply runs performOk by default. Returns 0 when nothing
   * changed.
   */
  public static
  int showAsDialog(Shell parentShell)
  {
    PreferencePage page = new JlmPreferencePage();
    page.setTitle("JViews License Manager");
    PreferenceNode node = new PreferenceNode(JlmPreferencePage.class.getName(), page);
    PreferenceManager manager = new PreferenceManager();
    manager.addToRoot(node);
    PreferenceDialog dialog = new PreferenceDialog(parentShell, manager)
    {
      protected void layoutTreeAreaControl(Control c)
      {
        // The dialog holds a single page, so the tree area is shrunk to zero width and hidden.
        GridData data = new GridData(GridData.FILL_VERTICAL);
        data.widthHint = 0;
        data.minimumWidth = 0;
        c.setLayoutData(data);
        // Hide the tree control to remove the margin
        c.setVisible(false);
      }
    };
    // Creates resources.
    dialog.create();
    // Initialize message for the selected node: this will update the title
    // area: page title, message and image.
    dialog.setMessage(page.getTitle());
    // Snapshot of modCount taken before the dialog opens, so any change made while it is open can
    // be detected.
    int oldModCount = modCount;
    int status = dialog.open();
    int newModCount = modCount;
    if (status == Dialog.OK)
      return 2;
    else if (newModCount != oldModCount)
      return 1;
    else
      return 0;
  }
  
}
