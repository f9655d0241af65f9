/*
 * Builds an Eclipse view that shows license keys: a large heading, an explanation, a "show all"
 * checkbox, a license key table and, when known, the location of the keys file. The table comes
 * from JlmSWTDialogs.createLicenseKeysTable, with a producer that reads the checkbox each time the
 * table refills. The checkbox's selection listener and the last step of createPartControl both run
 * the table's stored updater, so the rows follow the checkbox. Layouts are applied after all
 * widgets exist, and any RuntimeException or Error is printed and then rethrown.
 */
package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;
import ilog.jlm.JlmDialogs;
import ilog.jlm.JlmKey;
import ilog.views.eclipse.jlm.util.GridDataUtil;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * An Eclipse view that shows the used valid keys or all valid keys.
 */
public class LicenseKeysView extends ViewPart {

    /** Ctor */
    public LicenseKeysView() {
        super();
    }

    public void createPartControl(Composite parent) {
        try {
            Display display = parent.getDisplay();

            // The title.
            Composite top = new Composite(parent, SWT.NULL);
            Label headingLabel = new Label(top, SWT.LEFT | SWT.WRAP);
            headingLabel.setText(JlmI18N.getString("LicenseKeysView.Title"));
            headingLabel.setFont(new Font(display, "Dialog", 20, SWT.BOLD));

            // The checkbox and the table.
            Composite middle = new Composite(top, SWT.NULL);
            Label explanationLabel = new Label(middle, SWT.LEFT | SWT.WRAP);
            explanationLabel.setText(JlmI18N.getString("LicenseKeysView.Explanation"));
            final Button showAllCheckbox = new Button(middle, SWT.CHECK | SWT.LEFT);
            showAllCheckbox.setText(JlmI18N.getString("LicenseKeysView.ShowAll"));
            showAllCheckbox.setSelection(false);
            final Composite tableComposite = new Composite(middle, SWT.NONE);
            // Passing top as the outer container makes the whole view re-layout after each refill;
            // false turns off the red background for cells whose validity flag is false.
            Control keysTable =
                    JlmSWTDialogs.createLicenseKeysTable(tableComposite,
                            top,
                            new JlmDialogs.KeysProducer() {
                                public JlmKey[] getKeys() {
                                    // The producer is called on every fill, so it reads the
                                    // checkbox's current state: selected gives all valid keys,
                                    // cleared gives the used valid keys.
                                    if (showAllCheckbox.getSelection()) {
                                        return Jlm.getAllValidKeys();
                                    }
                                    else {
                                        return Jlm.getUsedValidKeys(true);
                                    }
                                }
                            },
                            false);
            // The table stores its refill Runnable under "UPDATER"; running it calls the
            // provider's fill, which clears all rows and reinserts one row per key from the
            // producer.
            final Runnable updaterRun = (Runnable) keysTable.getData("UPDATER");

            // The keys file location, if any.
            Label bottomLabel = null;
            Composite bottom = new Composite(middle, SWT.NULL);
            URL loc = Jlm.getPropertiesFile();
            // With no known location, no label is created and bottom stays empty, which is why
            // bottomLabel can be null below.
            if (loc != null) {
                // Resolve Eclipse plugin URLs
                if (loc.getProtocol().equals("platform")
                        || loc.getProtocol().startsWith("bundle")) {
                    // Attempt to resolve
                    try {
                        // Platform and bundle URLs are resolved so the label can show the resolved
                        // location; if FileLocator.resolve throws an IOException, loc keeps its
                        // earlier value.
                        loc = FileLocator.resolve(loc);
                    }
                    catch (IOException ex) {
                        // Ignore.
                    }
                }

                bottomLabel = new Label(bottom, SWT.LEFT);
                // MessageFormat puts the URL in place of {0} in the translated message.
                bottomLabel.setText(MessageFormat.format(JlmI18N.getString("LicenseKeysView.KeysLocation"),
                        new Object[] { loc }));
            }
            // Apply the layouts.
            // The top composite contains a label stacked over the middle
            // composite.
            top.setLayout(new GridLayout(1, false));
            headingLabel.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
            // The middle composite contains a label, the checkbox, the
            // table's composite and the bottom composite.
            middle.setLayoutData(GridDataUtil.createVBoxGridData(SWT.FILL));
            middle.setLayout(new GridLayout(1, false));
            explanationLabel.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
            showAllCheckbox.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));

            // The table composite contains the table control widget.
            tableComposite.setLayoutData(GridDataUtil.createVBoxGridData(SWT.FILL));
            tableComposite.setLayout(new GridLayout(1, false));
            GridData keysTableGD =
                    GridDataUtil.createVBoxGridData(SWT.FILL);
            // Sets a preferred height of 160 pixels for the table within the fill layout.
            keysTableGD.heightHint = 160;
            keysTable.setLayoutData(keysTableGD);

            bottom.setLayout(new GridLayout(1, false));
            if (bottomLabel != null) {
                bottomLabel.setLayoutData(GridDataUtil.createVBoxGridData(SWT.TOP));
            }

            showAllCheckbox.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                }

                // Each toggle refills the table, because the producer decides which keys to return
                // from the checkbox state.
                public void widgetSelected(SelectionEvent e) {
                    updaterRun.run();
                }
            });

            // Fill the table.
            updaterRun.run();
        }
        catch (RuntimeException ex) {
            // The stack trace is printed and the exception is then rethrown, so the caller still
            // gets the failure.
            ex.printStackTrace();
            throw ex;
        }
        catch (Error ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Does nothing, so no control is given focus when the view is activated.
     */
    public void setFocus() {
    }
}
