/*
 * Drives the keys file preference page inside a real workbench preferences dialog. setUp opens the
 * dialog on that page without blocking; tests set the page's scope check box and location field
 * directly, press OK, Apply, Cancel or Restore Defaults, and read the stored values back from the
 * workspace and installation scopes. askForKeysFileLocation, which opens the same dialog and
 * returns a number telling what changed, is also checked, including a call from another thread.
 * tearDown closes any dialog still open and clears the key from both scopes.
 */
package ilog.views.eclipse.jlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JlmPreferencePageTest {
    private static final String KEY = JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION;

    private PreferenceDialog dialog;
    private JlmPreferencePage page;
    private File keys;

    @Before
    public void setUp() throws Exception {
        keys = TestSupport.keysFile();
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        dialog = PreferencesUtil.createPreferenceDialogOn(shell, "ilog.views.eclipse.jlm.JlmPreferencePage", null, null);
        // Without this, open would run the event loop until the dialog closed and setUp would
        // never return.
        dialog.setBlockOnOpen(false);
        dialog.open();
        page = (JlmPreferencePage) dialog.getSelectedPage();
    }

    @After
    public void tearDown() throws Exception {
        // A closed dialog has no shell; several tests close it themselves.
        if (dialog.getShell() != null) {
            dialog.close();
        }
        TestSupport.clearKeysFileLocation();
    }

    /**
     * Ticks or clears the workspace check box, fills the field, then presses the shell's default
     * button, which the assertions below expect to store the page's values.
     */
    private void pressOk(boolean workspaceScope, String location) {
        page.scopeButton.setSelection(workspaceScope);
        page.locationField.setText(location);
        TestSupport.press(dialog.getShell().getDefaultButton());
    }

    @Test
    public void okWithWorkspaceScopeStoresInTheWorkspace() {
        TestSupport.configurationPreferences().put(KEY, "other");
        // With the workspace box ticked the value goes only to the workspace; the installation
        // value stays as it was.
        pressOk(true, keys.getPath());
        assertEquals(keys.getPath(), TestSupport.workspacePreferences().get(KEY, null));
        assertEquals("other", TestSupport.configurationPreferences().get(KEY, null));
    }

    @Test
    public void okWithoutWorkspaceScopeStoresInTheInstallationAndDropsTheWorkspaceValue() {
        TestSupport.workspacePreferences().put(KEY, "other");
        pressOk(false, keys.getPath());
        assertEquals(keys.getPath(), TestSupport.configurationPreferences().get(KEY, null));
        // Storing in the installation also deletes the workspace value, which would otherwise win
        // over the new one.
        assertNull(TestSupport.workspacePreferences().get(KEY, null));
    }

    @Test
    public void emptyInstallationLocationRemovesTheSetting() {
        TestSupport.configurationPreferences().put(KEY, keys.getPath());
        // An empty field deletes the installation key rather than storing an empty string.
        pressOk(false, "");
        assertNull(TestSupport.configurationPreferences().get(KEY, null));
    }

    @Test
    public void onlyAnExistingFileOrAnEmptyFieldIsValid() {
        // The parent directory exists but is not a file, so it is refused, as is a path that does
        // not exist.
        page.locationField.setText(keys.getParent());
        assertFalse(page.isValid());
        page.locationField.setText(keys.getPath() + ".missing");
        assertFalse(page.isValid());
        page.locationField.setText("");
        assertTrue(page.isValid());
        page.locationField.setText(keys.getPath());
        assertTrue(page.isValid());
    }

    @Test
    public void restoreDefaultsEmptiesTheField() {
        page.locationField.setText(keys.getPath());
        // The button is found by its label with mnemonic ampersands removed.
        TestSupport.press(dialog.getShell(), "Restore Defaults");
        assertEquals("", page.locationField.getText());
    }

    @Test
    public void pageShowsTheValueOfTheScopeThatTheCheckBoxSelects() throws Exception {
        // Closes the dialog from setUp so that rerunning setUp opens the page after both scopes
        // are set.
        dialog.close();
        TestSupport.workspacePreferences().put(KEY, "in workspace");
        TestSupport.configurationPreferences().put(KEY, "in installation");
        setUp();
        // A stored workspace value makes the page open with the workspace box ticked and that
        // value shown.
        assertTrue(page.scopeButton.getSelection());
        assertEquals("in workspace", page.locationField.getText());
        // TestSupport.press flips a check box before firing Selection, so the page switches to the
        // installation value.
        TestSupport.press(page.scopeButton);
        assertEquals("in installation", page.locationField.getText());
    }

    @Test
    public void showAsDialogTellsWhatChanged() {
        dialog.close();
        // Cancel with nothing changed gives 0.
        assertEquals(0, answerAndShow(s -> TestSupport.press(s, "Cancel")));
        // Apply stores a value before Cancel, which gives 1.
        assertEquals(1, answerAndShow(s -> {
            // The location field is picked out as the Text whose parent holds exactly three
            // controls.
            TestSupport.find(s, Text.class, t -> t.getParent().getChildren().length == 3).get(0).setText(keys.getPath());
            TestSupport.press(s, "Apply");
            TestSupport.press(s, "Cancel");
        }));
        // Closing with the default button gives 2.
        assertEquals(2, answerAndShow(s -> TestSupport.press(s.getDefaultButton())));
    }

    @Test
    public void showAsDialogOpensWhenAskedOffTheUiThread() throws Exception {
        dialog.close();
        // The answer runs from a timer on the UI thread's display, so it fires only while this
        // thread dispatches events.
        TestSupport.whenShellOpens("Preferences", s -> TestSupport.press(s, "Cancel"));
        final Object[] result = new Object[1];
        // A RuntimeException is kept in the result so the assertion below reports it instead of
        // losing it with the thread.
        Thread thread = new Thread(() -> {
            try {
                result[0] = new JlmKeysProvider().askForKeysFileLocation();
            } catch (RuntimeException e) {
                result[0] = e;
            }
        });
        thread.start();
        // The UI thread keeps dispatching until the worker ends, since the dialog and the
        // answering timer both need its event loop.
        while (thread.isAlive()) {
            TestSupport.processEvents();
        }
        // 0, as for a plain Cancel on the UI thread.
        assertEquals(0, result[0]);
    }

    /**
     * The answer is scheduled before askForKeysFileLocation blocks, so the timer is what closes
     * the dialog.
     */
    private int answerAndShow(java.util.function.Consumer<Shell> answer) {
        TestSupport.whenShellOpens("Preferences", answer);
        return new JlmKeysProvider().askForKeysFileLocation();
    }
}
