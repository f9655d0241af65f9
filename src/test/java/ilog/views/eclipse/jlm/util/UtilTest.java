/*
 * Tests the util package's SWT helpers on a fresh shell per test: MessageDialog's blocking
 * confirm, yes/no and information dialogs, ExtendedTableViewer's per-cell controls, and
 * TableWithToolTips' tool tips for clipped cells and headers. Dialogs are answered through answer,
 * which records each StyledText of the dialog before pressing a button, so the lines shown can be
 * checked after the blocking call returns.
 */
package ilog.views.eclipse.jlm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ilog.views.eclipse.jlm.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UtilTest {
    private static final String LONG_TEXT = "a text that is much longer than its column";

    private Shell shell;

    @Before
    public void setUp() {
        shell = new Shell();
        shell.setLayout(new FillLayout());
    }

    @After
    public void tearDown() {
        shell.dispose();
    }

    /**
     * Must be called before the blocking open call, whose dialog the timer then answers.
     */
    private static void answer(final String button, final List<String> lines) {
        TestSupport.whenShellOpens("Question", dialog -> {
            for (StyledText text : TestSupport.find(dialog, StyledText.class, t -> true)) {
                lines.add(text.getText());
            }
            TestSupport.press(dialog, button);
        });
    }

    @Test
    public void messageDialogsShowTheLinesAndTellTheButton() {
        List<String> lines = new ArrayList<String>();
        answer("OK", lines);
        assertTrue(MessageDialog.openConfirm(shell, "Question", new String[] { "first", "second" }));
        // A String[] message is shown as one text joined with newlines.
        assertEquals("first\nsecond", lines.get(0));
        // lines grows across every answer; only its first and last entries are checked.
        answer("Cancel", lines);
        assertFalse(MessageDialog.openConfirm(shell, "Question", "one"));
        answer("Yes", lines);
        assertTrue(MessageDialog.openYesNoQuestion(shell, "Question", "one"));
        answer("No", lines);
        assertFalse(MessageDialog.openYesNoQuestion(shell, "Question", "one"));
        answer("OK", lines);
        MessageDialog.openInformation(shell, "Question", "information");
        // The last entry is the text of the information dialog just answered.
        assertEquals("information", lines.get(lines.size() - 1));
    }

    @Test
    public void extendedTableViewerPlacesControlsOverCellsAndDisposesRemovedOnes() {
        ExtendedTableViewer viewer = new ExtendedTableViewer(shell, SWT.FULL_SELECTION);
        new TableColumn(viewer.getTable(), SWT.NONE).setWidth(80);
        new TableColumn(viewer.getTable(), SWT.NONE).setWidth(80);
        final List<Control> controls = new ArrayList<Control>();
        // The provider returns null for columns that get no control; only column 1 gets a button,
        // so one per row, in row order.
        viewer.setCellProvider((table, element, column) -> {
            if (column != 1) {
                return null;
            }
            Button button = new Button(table, SWT.PUSH);
            controls.add(button);
            return button;
        });
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setInput(new String[] { "a", "b", "c" });
        shell.setSize(300, 200);
        shell.open();
        // Item bounds depend on the open, laid-out shell, so the refresh after it places the
        // controls against real cell bounds.
        TestSupport.processEvents();
        viewer.refresh();
        for (int row = 0; row < 3; row++) {
            // Each control must lie exactly over its cell: row 0 uses the first button created,
            // and so on.
            assertEquals(viewer.getTable().getItem(row).getBounds(1), controls.get(row).getBounds());
        }
        int created = controls.size();
        viewer.setItemCount(1);
        // Shrinking to one row creates no new controls and disposes those of rows 1 and 2.
        assertEquals(created, controls.size());
        assertFalse(controls.get(0).isDisposed());
        assertTrue(controls.get(1).isDisposed());
        assertTrue(controls.get(2).isDisposed());
    }

    @Test
    public void cellsAndHeadersWhoseTextDoesNotFitGetToolTips() {
        Table table = new Table(shell, SWT.FULL_SELECTION);
        table.setHeaderVisible(true);
        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText(LONG_TEXT);
        // 40 pixels is too narrow for LONG_TEXT, so the header needs a tool tip.
        column.setWidth(40);
        // The last column may take the rest of the table's width.
        new TableColumn(table, SWT.NONE).setWidth(40);
        // The cell in column 0 holds the same long text.
        new TableItem(table, SWT.NONE).setText(LONG_TEXT);
        TableWithToolTips.addTableToolTips(table);
        TableWithToolTips.addTableHeaderToolTips(table);
        shell.setSize(300, 200);
        shell.open();
        TestSupport.processEvents();
        assertEquals(LONG_TEXT, column.getToolTipText());

        Event hover = new Event();
        hover.x = 10;
        // A hover 10 pixels in, inside column 0, and 2 pixels below the top of row 0.
        hover.y = table.getItem(0).getBounds(0).y + 2;
        table.notifyListeners(SWT.MouseHover, hover);
        // The cell tool tip is a child shell of the test shell whose first control is a Label with
        // the full text.
        assertEquals(1, shell.getShells().length);
        assertEquals(LONG_TEXT, ((Label) shell.getShells()[0].getChildren()[0]).getText());
        // Any mouse move closes it again.
        table.notifyListeners(SWT.MouseMove, new Event());
        assertEquals(0, shell.getShells().length);

        column.setWidth(1000);
        // At 1000 pixels the header text fits, so its tool tip is cleared.
        assertNull(column.getToolTipText());
        table.getItem(0).setText("fits");
        // "fits" is short enough for the cell, so hovering opens no shell.
        table.notifyListeners(SWT.MouseHover, hover);
        assertEquals(0, shell.getShells().length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void tableWithoutFullSelectionIsRefused() {
        // Tables on some platforms are always FULL_SELECTION: this one says it is not.
        TableWithToolTips.addTableToolTips(new Table(shell, SWT.NONE) {
            // SWT refuses subclasses of Table unless checkSubclass is overridden.
            protected void checkSubclass() {
            }

            // Masks FULL_SELECTION out, whatever the platform set, so the helper must throw.
            public int getStyle() {
                return super.getStyle() & ~SWT.FULL_SELECTION;
            }
        });
    }
}
