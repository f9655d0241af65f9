package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;
import ilog.jlm.JlmDialogs;
import ilog.views.eclipse.jlm.util.ErrorDialog;
import ilog.views.eclipse.jlm.util.FriendlyMultilineLabel;
import ilog.views.eclipse.jlm.util.GridDataUtil;
import ilog.views.eclipse.jlm.util.IconAndMessageDialog;
import ilog.views.eclipse.jlm.util.TableWithToolTips;

import java.net.URL;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

/**
 * An implementation of the Jlm dialogs that uses SWT and JFace.
 */
public class JlmSWTDialogs extends JlmDialogs {
    /**
     * Implement JlmDialogs.isEventThread(). Return true if we are already in
     * the event thread.
     */
    public boolean isEventThread() {
        // Display.getCurrent() is non-null only on a thread that owns an SWT display, so a
        // non-null result means the caller is already on the UI thread.
        Display display = Display.getCurrent();
        if (display != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Implement JlmDialogs.invokeLater(). Run the code via
     * Display.asyncExec().
     */
    public void invokeLater(Runnable runnable) {
        // Get the current display, or the default if there is none.
        Display display = Display.getCurrent();
        if (display == null) {
            // Display.getDefault() gives a display even when called from a non-UI thread, so the
            // runnable is still queued on the UI thread.
            display = Display.getDefault();
        }
        // Run the code later.
        try {
            display.asyncExec(runnable);
        }
        catch (NullPointerException ex) {
            // An NPE thrown by Display.asyncExec() itself means the display
            // cannot be used; report it as an SWTException. Any other NPE is
            // rethrown unchanged.
            StackTraceElement[] elems = ex.getStackTrace();
            // Only the top stack frame is checked, so an NPE from inside a Display helper called
            // by asyncExec is rethrown unchanged.
            if (elems.length > 0
                    && "org.eclipse.swt.widgets.Display".equals(elems[0].getClassName())
                    && "asyncExec".equals(elems[0].getMethodName())) {
                // Callers see the same error code that SWT itself uses for a disposed display,
                // with the original NPE attached as its cause.
                SWTException swtEx = new SWTException(SWT.ERROR_DEVICE_DISPOSED);
                swtEx.throwable = ex;
                throw swtEx;
            }
            else {
                throw ex;
            }
        }
    }

    /**
     * Implement JlmDialogs.showExpiresWarning(). Display the dialog.
     */
    public void showExpiresWarning(final int expiresInDays,
            final String[] dialogMessages,
            final JlmDialogs.ExpiresWarningSettings settings,
            final int numDays,
            final String dialogTitle) {
        // Get a Shell to parent the dialog off.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        Shell[] shells = display.getShells();
        // The first open shell parents the dialog; with no shells the dialog is unparented.
        Shell parentShell = shells.length > 0 ? shells[0] : null;

        // Create a dialog.
        Dialog dialog = new IconAndMessageDialog(parentShell) {
            private Button oneDayCheckBox;
            private Button oneWeekCheckBox;
            {
                title = dialogTitle;
                messages = dialogMessages;
            }

            protected Image getImage() {
                return getWarningImage();
            }

            protected Control createDialogArea(Composite parent) {
                Composite composite = (Composite) super.createDialogArea(parent);
                createMessageArea(composite);

                // If the settings source specifies a preferences file, then we
                // remember the preferences. We never remember the preferences
                // otherwise.
                if (settings.getPreferencesFile() != null) {
                    // Hide the warning for one day.
                    oneDayCheckBox = new Button(composite, SWT.CHECK | SWT.LEFT);
                    oneDayCheckBox.setText(JlmDialogs.getString("Do not alert me again today."));
                    oneDayCheckBox.setSelection(settings.getHideExpireWarning1());
                    GridData oneDayGridData = GridDataUtil.createVBoxGridData(SWT.TOP);
                    oneDayGridData.horizontalSpan =
                            ((GridLayout) composite.getLayout()).numColumns;
                    oneDayCheckBox.setLayoutData(oneDayGridData);

                    // The one-week option is offered only when more than eight days remain, e.g. 9
                    // days gives both boxes and 8 days gives only the one-day box.
                    if (expiresInDays > 8) {
                        // Hide the warning for one week.
                        oneWeekCheckBox = new Button(composite, SWT.CHECK | SWT.LEFT);
                        oneWeekCheckBox.setText(JlmDialogs.getString("Do not alert me again for a week."));
                        oneWeekCheckBox.setSelection(settings.getHideExpireWarning7());
                        GridData oneWeekGridData = GridDataUtil.createVBoxGridData(SWT.TOP);
                        oneWeekGridData.horizontalSpan =
                                ((GridLayout) composite.getLayout()).numColumns;
                        oneWeekCheckBox.setLayoutData(oneWeekGridData);
                    }
                }
                return composite;
            }

            // Settings are written only on OK; closing the dialog any other way leaves them
            // unchanged and skips dialogDone().
            protected void okPressed() {
                if (oneDayCheckBox != null) {
                    settings.setHideExpireWarning1(oneDayCheckBox.getSelection());
                }
                if (oneWeekCheckBox != null) {
                    settings.setHideExpireWarning7(oneWeekCheckBox.getSelection());
                }
                // dialogDone() runs before super.okPressed() closes the dialog, so the check box
                // widgets are still alive when read above.
                settings.dialogDone(numDays);
                super.okPressed();
            }
        };
        // Open the dialog.
        dialog.open();
    }

    /**
     * Implement JlmDialogs.showFailureDialog(). Display the dialog.
     */
    public void showFailureDialog(String[] messages,
            boolean seriousFailure,
            final String dialogTitle) {
        // Get a Shell to parent the dialog off.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        Shell[] shells = display.getShells();
        Shell parentShell = shells.length > 0 ? shells[0] : null;

        // Append message lines together.
        StringBuffer msgBuffer = new StringBuffer();
        // Lines are joined with '\n' and no trailing newline, e.g. {"a", "b"} gives "a\nb"; an
        // empty array gives an empty message.
        for (int i = 0; i < messages.length; ++i) {
            msgBuffer.append(messages[i]);
            if (i < messages.length - 1) {
                msgBuffer.append('\n');
            }
        }
        final String message = msgBuffer.toString();

        // Show the ErrorDialog version of the dialog.
        ErrorDialog dlg = new ErrorDialog(parentShell,
                dialogTitle,
                null,
                new Status(IStatus.ERROR,
                        JlmPlugin.PLUGIN_ID,
                        IStatus.ERROR,
                        message,
                        null),
                IStatus.ERROR) {
            private Button detailsButton;
            private Control detailsPanel;

            /*
             * Overridden to always show the Details button.
             */
            protected boolean shouldShowDetailsButton() {
                // The status has no children, so without this override the Details button would
                // not appear.
                return true;
            }

            /*
             * Overridden to create a Details button that triggers our custom
             * Details section.
             */
            protected void createDetailsButton(Composite parent) {
                // detailsButton stays null if this returns false, and toggleDetailsArea() would
                // then fail on setText().
                if (shouldShowDetailsButton()) {
                    detailsButton = createButton(parent,
                            IDialogConstants.DETAILS_ID,
                            IDialogConstants.SHOW_DETAILS_LABEL,
                            false);
                }
            }

            /*
             * Overridden to process button clicks.
             */
            protected void buttonPressed(int id) {
                // The Details button toggles the panel in place instead of closing the dialog.
                if (id == IDialogConstants.DETAILS_ID) {
                    toggleDetailsArea();
                }
                else {
                    super.buttonPressed(id);
                }
            }

            /*
             * Show or hide the details.
             */
            private void toggleDetailsArea() {
                // windowSize is the current, possibly user-resized size; oldSize is the preferred
                // size before the toggle.
                Point windowSize = getShell().getSize();
                Point oldSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);

                // Create the details control if necessary.
                if (detailsPanel == null) {
                    // The panel is built fresh on every show and disposed on every hide, so the
                    // key list is re-read each time it opens.
                    detailsPanel = JlmSWTDialogs.createFailureDetails((Composite) getContents());
                    GridData gridData =
                            GridDataUtil.createVBoxGridData(SWT.FILL);
                    // A span of 2 lets the panel stretch across both columns of the dialog's grid.
                    gridData.horizontalSpan = 2;
                    detailsPanel.setLayoutData(gridData);

                    detailsButton.setText(IDialogConstants.HIDE_DETAILS_LABEL);
                }
                // Else dispose it.
                else {
                    detailsPanel.dispose();
                    detailsPanel = null;

                    detailsButton.setText(IDialogConstants.SHOW_DETAILS_LABEL);
                }

                // The height keeps any extra space the user added, e.g. a window 400 tall with
                // preferred 300 before and 500 after becomes max(500, 400 - 300 + 500) = 600.
                Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
                if (detailsPanel != null) {
                    // Widen the shell if the details need more room; the
                    // width is never reduced here.
                    getShell().setSize(Math.max(windowSize.x, newSize.x),
                            Math.max(newSize.y,
                                    windowSize.y - oldSize.y + newSize.y));
                }
                else {
                    // When hiding, the width is kept as is and only the height shrinks.
                    getShell().setSize(windowSize.x,
                            Math.max(newSize.y,
                                    windowSize.y - oldSize.y + newSize.y));
                }
            }
        };

        // Open the dialog.
        dlg.open();
    }

    /*
     * Create the "details" section of the failure dialog. The dialog should
     * explain where the license keys file is. It should also show a list of
     * keys found in the file.
     */
    private static Control createFailureDetails(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);

        // A single column stacks the location line, the explanation and the table vertically.
        composite.setLayout(new GridLayout(1, false));

        // Create the "keys file found at..." section.
        Control keysFileLine = createKeysFileLocationLine(composite);
        // The location line is null when the keys file has not been located, so it gets no layout
        // data.
        if (keysFileLine != null) {
            keysFileLine.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
        }
        // Create the text preceding the keys table.
        Control keysExplanation = createKeysExplanation(composite);
        GridData gd = GridDataUtil.createVBoxGridData(SWT.TOP);
        // A width hint lets the wrapping label wrap instead of widening the dialog to one long
        // line.
        gd.widthHint = 300;
        keysExplanation.setLayoutData(gd);
        // Create the table of keys.
        Control keysTable = createFilledKeysTable(composite, composite);
        keysTable.setLayoutData(GridDataUtil.createVBoxGridData(SWT.FILL));

        return composite;
    }

    /*
     * Create labels that explain the location of the keys file.
     */
    private static Control createKeysFileLocationLine(Composite parent) {
        // Get the location (may be null if not yet located).
        URL loc = Jlm.getPropertiesFile();
        // If the keys file location is known, create a message to show it.
        if (loc != null) {
            // Create a composite to hold the controls for the line.
            Composite composite = new Composite(parent, SWT.NONE);
            RowLayout layout = new RowLayout();
            // We must zero the left and right margins, so the components show
            // up vertically aligned with surrounding ones.
            layout.marginRight = 0;
            layout.marginLeft = 0;
            composite.setLayout(layout);

            // Create the components.
            String textBeforeHref = getString("The keys file was found at {0}.");
            // The text is split around "{0}" so the location can be shown in its own bordered
            // label.
            int pos_0 = textBeforeHref.indexOf("{0}");
            // If the string contains exactly one "{0}", split it into three
            // components.
            if (pos_0 >= 0
                    && textBeforeHref.indexOf("{0}", pos_0 + 3) < 0) {
                // The first piece displays the prefix before the "{0}". If
                // the "{0}" is at the start of the string, do not create the
                // first piece.
                if (pos_0 > 0) {
                    Label label_a = new Label(composite, SWT.NONE);
                    label_a.setText(textBeforeHref.substring(0, pos_0));
                }

                new FriendlyMultilineLabel(composite,
                        SWT.BORDER,
                        loc.toString());

                // The third piece displays the portion after the "{0}".
                // If the "{0}" is at the end of the string, do not create
                // the third piece.
                if (pos_0 + 3 < textBeforeHref.length()) {
                    Label label_b = new Label(composite, SWT.NONE);
                    label_b.setText(textBeforeHref.substring(pos_0 + 3));
                }
            }
            // Otherwise (no "{0}" or multiple "{0}").
            else {
                Label label = new Label(composite, SWT.NONE);
                // With no "{0}" or several of them, MessageFormat fills every placeholder with the
                // location instead.
                label.setText(MessageFormat.format(textBeforeHref, new Object[] { loc}));
            }
            return composite;
        }
        else {
            return null;
        }
    }

    /*
     * Create text that introduces the following table and explains where to
     * get details about the licenses.
     */
    private static Control createKeysExplanation(Composite parent) {
        return new FriendlyMultilineLabel(parent,
                SWT.WRAP,
                getString("The following license keys are present. "
                        + "To get details about the licenses, visit "
                        + "http://license.ilog.com/ and enter the "
                        + "delivery reference number and the license ID of "
                        + "the key that is shown here in the rightmost column."));
    }

    /*
     * Create the table of license key details, using the standard
     * license-key table, and refill it. This returns the Table control itself.
     */
    private static Control createFilledKeysTable(Composite parent,
            Composite container) {
        Control keysTable =
                createLicenseKeysTable(parent,
                        container,
                        new WellFormedKeys(),
                        true);
        // Update it.
        ((Runnable) keysTable.getData("UPDATER")).run();
        return keysTable;
    }

    /*
     * Create a table widget containing the list of license keys that the given
     * producer returned.
     * @param parent is the parent composite to create the table TableViewer in
     * @param outer is the container to re-layout when the table rows change
     * @param producer is the producer of keys
     * @param highlightInvalidCells should invalid cells be highlighted?
     * @return a Control whose getData("UPDATER") is a Runnable that refills the
     * table.
     */
    public static Control createLicenseKeysTable(Composite parent,
            final Composite outer,
            KeysProducer producer,
            final boolean highlightInvalidCells) {
        Display display = parent.getDisplay();

        // Images shown for boolean cells.
        final Image checkbox_off =
                new Image(display,
                        JlmSWTDialogs.class.getResourceAsStream("/checkbox-off.png"));
        final Image checkbox_on =
                new Image(display,
                        JlmSWTDialogs.class.getResourceAsStream("/checkbox-on.png"));

        // This allows mapping between displayed and stored columns.
        final List visibleColumns = new ArrayList();

        // Create a table to show rows and columns.
        TableViewer licensesTable = new TableViewer(parent,
                SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);

        // Model column 3 is shown under "Product"; each add() below pairs with the TableColumn
        // created right after it.
        visibleColumns.add(new Integer(3));
        TableColumn col3 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col3.setText(getString("Product"));
        col3.setWidth(195);

        visibleColumns.add(new Integer(4));
        TableColumn col4 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col4.setText(getString("Version"));
        col4.setWidth(27);

        visibleColumns.add(new Integer(2));
        TableColumn col2 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col2.setText(getString("License Type"));
        col2.setWidth(72);

        visibleColumns.add(new Integer(6));
        TableColumn col6 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col6.setText(getString("Expires"));
        col6.setWidth(85);

        visibleColumns.add(new Integer(10));
        TableColumn col10 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col10.setText(getString("Maintenance expires"));
        col10.setWidth(85);

        visibleColumns.add(new Integer(1));
        TableColumn col1 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col1.setText(getString("Site Name"));
        col1.setWidth(180);

        visibleColumns.add(new Integer(15));
        TableColumn col15 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col15.setText(getString("Application"));
        col15.setWidth(180);

        visibleColumns.add(new Integer(12));
        TableColumn col12 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col12.setText(getString("Host ID"));
        col12.setWidth(70);

        visibleColumns.add(new Integer(9));
        TableColumn col9 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col9.setText(getString("Banner"));
        col9.setWidth(18);

        visibleColumns.add(new Integer(14));
        TableColumn col14 = new TableColumn(licensesTable.getTable(), SWT.NONE);
        col14.setText(getString("License ID"));
        col14.setWidth(135);

        licensesTable.getTable().setHeaderVisible(true);
        licensesTable.getTable().setLinesVisible(true);

        // The provider registers a key-use listener in its constructor and removes it only in its
        // dispose().
        final LicenseKeysProvider provider =
                new LicenseKeysProvider(licensesTable,
                        producer,
                        outer,
                        display);

        // This class can do both label and colour providing, but we
        // define it as a local class, so we can access visibleColumns
        // above, and also highlightInvalidCells.
        class LabelAndColorProvider implements ITableLabelProvider,
                ITableColorProvider {
            private Color _invalidColor;

            LabelAndColorProvider(Display display) {
                _invalidColor = new Color(display, 255, 0, 0);
            }

            // Implement ITableLabelProvider
            public String getColumnText(Object element, int column) {
                // The display column is mapped to the row-model index before the row array is
                // read.
                int modelColumn = ((Integer) visibleColumns.get(column)).intValue();
                Object elem = ((Object[]) element)[modelColumn];
                // A missing value shows as empty text and, in getColumnImage(), as no image.
                if (elem == null) {
                    return "";
                }
                switch (modelColumn) {
                    case 0:
                    case 3:
                    case 4:
                    case 2:
                    case 1:
                    case 15:
                    case 5:
                    case 12:
                    case 8:
                    case 14:
                        return elem.toString();
                    case 6:
                    case 10:
                    {
                        // Date columns use the default locale's date format.
                        DateFormat df = DateFormat.getDateInstance();
                        Date date = (Date) elem;
                        return df.format(date);
                    }
                    // Boolean columns have no text; they are drawn by getColumnImage() as a check
                    // box image.
                    case 7:
                    case 11:
                    case 9:
                    case 13:
                    {
                        return "";
                    }
                }
                // Model columns not listed above get null text.
                return null;
            }

            public Image getColumnImage(Object element, int column) {
                int modelColumn = ((Integer) visibleColumns.get(column)).intValue();
                Object elem = ((Object[]) element)[modelColumn];
                if (elem == null) {
                    return null;
                }
                switch (modelColumn) {
                    case 3:
                    case 4:
                    case 2:
                    case 1:
                    case 15:
                    case 5:
                    case 12:
                    case 8:
                    case 6:
                    case 10:
                    case 14:
                    {
                        return null;
                    }
                    case 7:
                    case 11:
                    case 9:
                    case 13:
                    {
                        // These columns must hold a Boolean, or the cast fails.
                        Boolean val = (Boolean) elem;
                        if (val.booleanValue()) {
                            return checkbox_on;
                        }
                        else {
                            return checkbox_off;
                        }
                    }
                }
                return null;
            }

            public boolean isLabelProperty(Object element, String property) {
                return false;
            }

            public void addListener(ILabelProviderListener listener) {
            }

            public void removeListener(ILabelProviderListener listener) {
            }

            public void dispose() {
            }

            // Implement ITableColorProvider
            public Color getBackground(Object element, int column) {
                if (highlightInvalidCells) {
                    // Each highlighted column has a Boolean validity flag in
                    // the following model column.
                    switch (((Integer) visibleColumns.get(column)).intValue()) {
                        case 6: {
                            // The flag must be a non-null Boolean, or the cast and unboxing throw.
                            if (!((Boolean) (((Object[]) element)[7])).booleanValue()) {
                                return _invalidColor;
                            }
                            break;
                        }
                        case 10: {
                            if (!((Boolean) (((Object[]) element)[11])).booleanValue()) {
                                return _invalidColor;
                            }
                            break;
                        }
                        case 12: {
                            if (!((Boolean) (((Object[]) element)[13])).booleanValue()) {
                                return _invalidColor;
                            }
                            break;
                        }
                    }
                }
                return null;
            }

            public Color getForeground(Object element, int column) {
                return null;
            }
        };
        licensesTable.setLabelProvider(new LabelAndColorProvider(display));
        // Connect the content provider to the table
        licensesTable.setContentProvider(provider);

        // Add tooltips to the table cells and headers.
        TableWithToolTips.addTableToolTips(licensesTable.getTable());
        TableWithToolTips.addTableHeaderToolTips(licensesTable.getTable());

        // Callers reach this Runnable through getData("UPDATER") on the returned control and cast
        // it back to Runnable.
        Runnable updater = new Runnable() {
            public void run() {
                provider.fill();
            }
        };
        // The data is set on the Table, which is also the returned control, so getData() on the
        // result finds it.
        licensesTable.getTable().setData("UPDATER", updater);
        return licensesTable.getTable();
    }

    /**
     * Implement JlmDialogs.showErrorDialog(). Display the dialog.
     */
    public void showErrorDialog(String message, final String dialogTitle) {
        // Get a Shell to parent the dialog off.
        Display display = Display.getCurrent();
        if (display == null) {
            display = Display.getDefault();
        }
        Shell[] shells = display.getShells();
        Shell parentShell = shells.length > 0 ? shells[0] : null;

        // Show the ErrorDialog version of the dialog.
        ErrorDialog dlg = new ErrorDialog(parentShell,
                dialogTitle,
                null,
                new Status(IStatus.ERROR,
                        JlmPlugin.PLUGIN_ID,
                        3,
                        message,
                        null),
                IStatus.ERROR);
        // Open the dialog.
        dlg.open();
    }
}
