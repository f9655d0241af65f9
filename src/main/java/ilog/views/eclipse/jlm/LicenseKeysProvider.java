package ilog.views.eclipse.jlm;

import ilog.jlm.Jlm;
import ilog.jlm.JlmDialogs;
import ilog.jlm.JlmKey;
import ilog.jlm.JlmUseListener;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * A content provider for license keys, taken from a KeysProducer.
 * This provider will also monitor the Jlm and automatically update whenever
 * keys have been used.
 */
class LicenseKeysProvider implements IStructuredContentProvider {

    // Our current element list.
    private Object[] elements;

    // The table viewer that shows the rows.
    private final TableViewer licensesTable;
    // The callback to get our keys from.
    private final JlmDialogs.KeysProducer producer;
    // The outer container, whose layout() to invoke when the table changes.
    private final Composite container;
    // The listener currently listening for "keys used" notifications.
    JlmUseListener useListener;

    /**
     * Ctor.
     * @param producer is the source of the keys shown by this table.
     * @param outer is the outer container, whose layout() method
     * to invoke when table rows change.
     */
    LicenseKeysProvider(TableViewer table,
            JlmDialogs.KeysProducer producer,
            Composite outer,
            final Display display) {
        this.licensesTable = table;
        this.producer = producer;
        this.container = outer;

        // keysUsed() may arrive on a non-UI thread; asyncExec moves the refill to the display's
        // thread, where widgets may be touched.
        useListener = new JlmUseListener() {
            public void keysUsed() {
                // Get the SWT thread to run the fill() method.
                display.asyncExec(new Runnable() {
                    public void run() {
                        fill();
                    }
                });
            }
        };
        // Listen for keys being used.
        Jlm.addJlmUseListener(useListener);

        // Initially fill the table.
        fill();
    }

    /**
     * Fill the table with license keys. Also update the layout of the
     * outer container to re-layout the table.
     */
    void fill() {
        // Remove old rows
        licensesTable.setItemCount(0);
        // Fill in each row
        JlmKey[] keys = producer.getKeys();
        // elements is replaced on each fill, so getElements() returns the latest rows.
        elements = new Object[keys.length];
        for (int i = 0; i < keys.length; i++) {
            elements[i] = JlmDialogs.JlmKeyToRow(keys[i]);
            // Inserting at index i keeps the rows in the order the producer returned them; an
            // empty key array leaves the table empty.
            licensesTable.insert(elements[i], i);
        }
        // Update the layout, as a result of new table contents.
        container.layout(new Control[] { licensesTable.getTable() });
    }

    // Implement IStructuredContentProvider
    public Object[] getElements(Object inputElement) {
        // This returns the array from the last fill() and ignores the input element.
        return elements;
    }

    // Implement IContentProvider
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Ignored.
    }

    // Implement IContentProvider
    public void dispose() {
        // This removes the listener added in the constructor so Jlm no longer calls into a
        // disposed table.
        Jlm.removeJlmUseListener(useListener);
    }
}
