/*
 * Opens the license keys view in the running workbench, with the workspace preference naming an
 * empty temporary keys file, and finds its widgets by walking the workbench window's controls. It
 * checks that the view shows the keys table and the keys file, and refills the table when its
 * check box is pressed or the license manager reports keys used. tearDown hides the view if it is
 * still open and clears the key location.
 */
package ilog.views.eclipse.jlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.jlm.Jlm;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LicenseKeysViewTest {
    private static final String VIEW_ID = "ilog.views.eclipse.jlm.LicenseKeysView";

    private IWorkbenchPage page;
    private Composite shell;
    private File keys;

    @Before
    public void setUp() throws Exception {
        keys = TestSupport.keysFile();
        TestSupport.workspacePreferences().put(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, keys.getPath());
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        page.showView(VIEW_ID);
        shell = page.getWorkbenchWindow().getShell();
    }

    @After
    public void tearDown() throws Exception {
        IViewPart view = page.findView(VIEW_ID);
        if (view != null) {
            page.hideView(view);
        }
        TestSupport.clearKeysFileLocation();
    }

    private Table keysTable() {
        // The keys table is told apart from other tables in the window by its first column header,
        // "Product".
        return TestSupport.find(shell, Table.class,
                t -> t.getColumnCount() > 0 && t.getColumn(0).getText().equals("Product")).get(0);
    }

    @Test
    public void viewShowsTheKeysTableAndTheKeysFile() {
        // Ten columns, one per key field.
        assertEquals(10, keysTable().getColumnCount());
        assertEquals(1, TestSupport.find(shell, Label.class,
                l -> l.getText().equals("Keys file: " + keys.toURI())).size());
    }

    @Test
    public void showAllCheckBoxRefillsTheTable() {
        Table table = keysTable();
        // A row added by hand; Jlm.getAllValidKeys and Jlm.getUsedValidKeys both return empty
        // arrays, so a count of 0 afterwards proves the table was refilled.
        new TableItem(table, SWT.NONE);
        TestSupport.press(TestSupport.find(shell, Button.class,
                b -> b.getText().equals("Show all valid keys")).get(0));
        assertEquals(0, table.getItemCount());
    }

    @Test
    public void keysUsedRefillsTheTable() {
        Table table = keysTable();
        new TableItem(table, SWT.NONE);
        Jlm.keysChanged();
        // The refill may be queued on the event loop, so events are dispatched before counting.
        TestSupport.processEvents();
        assertEquals(0, table.getItemCount());
    }

    @Test
    public void closedViewNoLongerListensForKeysUsed() {
        Table table = keysTable();
        page.hideView(page.findView(VIEW_ID));
        // Hiding the view disposes its widgets.
        assertTrue(table.isDisposed());
        // No listener of the closed view may touch the disposed table; the test passes if nothing
        // throws.
        Jlm.keysChanged();
        TestSupport.processEvents();
    }
}
