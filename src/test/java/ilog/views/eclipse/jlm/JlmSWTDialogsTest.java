/*
 * Exercises the dialogs of JlmSWTDialogs by opening each one for real and answering it from a
 * timer set with TestSupport.whenShellOpens before the blocking show call. The expiry warning is
 * checked through a recording ExpiresWarningSettings; the failure dialog and the keys table read a
 * temporary keys file named in the workspace preference, through Jlm.getPropertiesFile and
 * JlmDialogs.WellFormedKeys. The threading helpers are checked from a second thread. ErrorDialog's
 * automated mode is switched off around each test, and the key location is cleared afterwards.
 */
package ilog.views.eclipse.jlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.jlm.JlmDialogs;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JlmSWTDialogsTest {
    /**
     * Invalid cells are highlighted in pure red; tests compare cell backgrounds with it.
     */
    private static final RGB RED = new RGB(255, 0, 0);
    // product|version|licence type|site name|expiry|maintenance expiry|host id|licence id|application|banner
    private static final String EXPIRED_KEY = "Product A|1.0|Evaluation|Acme|2001-02-03|2999-01-01|no-such-host|L-1|App|true";

    /**
     * JUnit builds a new test object per test method, so each test gets its own instance.
     */
    private final JlmSWTDialogs dialogs = new JlmSWTDialogs();

    @Before
    public void setUp() {
        // The test harness keeps error dialogs closed; these tests open them.
        ErrorDialog.AUTOMATED_MODE = false;
    }

    @After
    public void tearDown() throws Exception {
        // Puts the harness default back so later tests do not stop on error dialogs.
        ErrorDialog.AUTOMATED_MODE = true;
        TestSupport.clearKeysFileLocation();
    }

    /** Expiry warning settings that record what the dialog does with them. */
    static class Settings implements JlmDialogs.ExpiresWarningSettings {
        /**
         * A non-null file means the settings are kept, which is what lets the dialog offer its "Do
         * not alert" check boxes.
         */
        File preferencesFile = new File("expires.prefs");
        boolean hide1, hide7;
        /**
         * Stays at -1 until dialogDone is called, so a test can see whether OK reached it.
         */
        int doneDays = -1;

        public File getPreferencesFile() { return preferencesFile; }
        public boolean getHideExpireWarning1() { return hide1; }
        public boolean getHideExpireWarning7() { return hide7; }
        public void setHideExpireWarning1(boolean hide) { hide1 = hide; }
        public void setHideExpireWarning7(boolean hide) { hide7 = hide; }
        public void dialogDone(int numDays) { doneDays = numDays; }
    }

    /**
     * Opens the warning for the given days with 7 as numDays, ticks every "Do not alert" box when
     * tick is set, closes it with the default button and returns the labels of the boxes found.
     */
    private List<String> checkBoxesOfExpiresWarning(int expiresInDays, Settings settings, final boolean tick) {
        final List<String> checkBoxes = new ArrayList<String>();
        TestSupport.whenShellOpens("Expires", shell -> {
            for (Button box : TestSupport.find(shell, Button.class, b -> b.getText().startsWith("Do not alert"))) {
                checkBoxes.add(box.getText());
                if (tick) {
                    TestSupport.press(box);
                }
            }
            // Pressed after ticking, so the settings are written as the dialog closes with OK.
            TestSupport.press(shell.getDefaultButton());
        });
        // Blocks until the timer's action closes the dialog.
        dialogs.showExpiresWarning(expiresInDays, new String[] { "line 1", "line 2" }, settings, 7, "Expires");
        return checkBoxes;
    }

    @Test
    public void expiresWarningWritesTheCheckBoxesOnOk() {
        Settings settings = new Settings();
        // At 9 days both boxes are offered; ticking both sets both hide flags, and OK passes the 7
        // given as numDays to dialogDone.
        assertEquals(2, checkBoxesOfExpiresWarning(9, settings, true).size());
        assertTrue(settings.hide1);
        assertTrue(settings.hide7);
        assertEquals(7, settings.doneDays);
    }

    @Test
    public void expiresWarningOffersTheWeekOnlyPastEightDaysAndNothingWithoutAPreferencesFile() {
        Settings settings = new Settings();
        settings.hide1 = true;
        // At 8 days only one box is offered; the hide1 set beforehand is still true after OK.
        assertEquals(1, checkBoxesOfExpiresWarning(8, settings, false).size());
        assertTrue(settings.hide1);
        settings.preferencesFile = null;
        // With no preferences file no box is offered, even at 9 days.
        assertEquals(0, checkBoxesOfExpiresWarning(9, settings, false).size());
        assertEquals(7, settings.doneDays);
    }

    @Test
    public void failureDetailsShowTheKeysFileAndHighlightInvalidCells() throws Exception {
        // Only the key line should yield a row: WellFormedKeys skips blank and # lines and any
        // line for which JlmKey.parse gives null. The key's expiry has passed and its host id is
        // expected not to match this machine.
        File keys = TestSupport.keysFile("# comment", EXPIRED_KEY, "not a key");
        TestSupport.workspacePreferences().put(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, keys.getPath());
        final List<Object> seen = new ArrayList<Object>();
        TestSupport.whenShellOpens("Failure", shell -> {
            // The table exists only while the details are open.
            TestSupport.press(shell, "Details >>");
            Table table = TestSupport.find(shell, Table.class, t -> true).get(0);
            seen.add(table.getItemCount());
            TableItem item = table.getItem(0);
            for (int column = 0; column < table.getColumnCount(); column++) {
                // One Boolean per column, in column order: whether that cell is red.
                seen.add(item.getBackground(column).getRGB().equals(RED));
            }
            // Counts the StyledTexts showing exactly the keys file URI.
            seen.add(TestSupport.find(shell, StyledText.class, t -> t.getText().equals(keys.toURI().toString())).size());
            TestSupport.press(shell, "<< Details");
            // Closing the details disposes the table.
            seen.add(table.isDisposed());
            TestSupport.press(shell.getDefaultButton());
        });
        // seriousFailure is true; the call blocks until the timer closes the dialog.
        dialogs.showFailureDialog(new String[] { "No valid key", "for Product A" }, true, "Failure");
        // One row; of its ten cells only Expires and Host ID are invalid; the location is shown;
        // Details again disposes the table.
        assertArrayEquals(new Object[] { 1, false, false, false, true, false, false, false, true, false, false, 1, true },
                seen.toArray());
    }

    @Test
    public void keysTableShowsTextsDatesAndCheckBoxesWithoutHighlightWhenNotAsked() throws Exception {
        File keys = TestSupport.keysFile(EXPIRED_KEY);
        TestSupport.workspacePreferences().put(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, keys.getPath());
        Shell shell = new Shell();
        try {
            // false asks for no highlighting; the rows are filled by the Runnable stored on the
            // table under "UPDATER", which the next line runs by hand.
            Table table = (Table) JlmSWTDialogs.createLicenseKeysTable(shell, shell, new JlmDialogs.WellFormedKeys(), false);
            ((Runnable) table.getData("UPDATER")).run();
            TableItem item = table.getItem(0);
            assertEquals("Product A", item.getText(0));
            // Column 3 shows the expiry in the default locale's date format.
            assertEquals(DateFormat.getDateInstance().format(new SimpleDateFormat("yyyy-MM-dd").parse("2001-02-03")),
                    item.getText(3));
            assertEquals("no-such-host", item.getText(7));
            // Column 8 shows a Boolean as an image with no text, while text columns such as 0
            // carry no image.
            assertEquals("", item.getText(8));
            assertNotNull(item.getImage(8));
            assertNull(item.getImage(0));
            // The expiry has passed, yet without highlighting asked for its cell is not red.
            assertFalse(item.getBackground(3).getRGB().equals(RED));
        } finally {
            shell.dispose();
        }
    }

    @Test
    public void errorDialogShowsTheMessage() {
        final List<String> texts = new ArrayList<String>();
        TestSupport.whenShellOpens("Error", shell -> {
            for (StyledText text : TestSupport.find(shell, StyledText.class, t -> true)) {
                texts.add(text.getText());
            }
            TestSupport.press(shell.getDefaultButton());
        });
        dialogs.showErrorDialog("The keys file is damaged.", "Error");
        assertTrue(texts.contains("The keys file is damaged."));
    }

    @Test
    public void eventThreadAndInvokeLater() throws Exception {
        // The test itself runs on the UI thread.
        assertTrue(dialogs.isEventThread());
        final boolean[] result = new boolean[2];
        Thread thread = new Thread(() -> {
            result[0] = dialogs.isEventThread();
            // From a thread with no Display, invokeLater must run the runnable on a thread that
            // has one.
            dialogs.invokeLater(() -> result[1] = Display.getCurrent() != null);
        });
        thread.start();
        thread.join();
        // The runnable runs only when the UI thread dispatches, so events are processed after the
        // join and before the check.
        TestSupport.processEvents();
        assertFalse(result[0]);
        assertTrue(result[1]);
    }
}
