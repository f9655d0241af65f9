/*
 * Table viewer that can place live SWT controls in cells. After each row update it asks an
 * optional IExtendedTableCellProvider for a control in every column and docks each one with a
 * TableEditor. The editors are kept in one list shared by the update path and setItemCount, which
 * disposes the editors of rows that fall off the end before the table shrinks.
 */
package ilog.views.eclipse.jlm.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

public class ExtendedTableViewer extends TableViewer {

    private IExtendedTableCellProvider _cellProvider;
    /**
     * Holds one entry per item and column pair that has a docked control, and is scanned linearly
     * on every update.
     */
    private ArrayList<TableEditor> _editors = new ArrayList<TableEditor>();

    public ExtendedTableViewer(Composite parent) {
        super(parent);
    }

    public ExtendedTableViewer(Composite parent, int style) {
        super(parent, style);
    }

    public ExtendedTableViewer(Table table) {
        super(table);
    }

    public IExtendedTableCellProvider getCellProvider() {
        return _cellProvider;
    }

    public void setCellProvider(IExtendedTableCellProvider cellProvider) {
        _cellProvider = cellProvider;
    }

    @Override
    protected void doUpdateItem(Widget data, Object element, boolean fullMap) {
        super.doUpdateItem(data, element, fullMap);
        IExtendedTableCellProvider cellProvider = getCellProvider();
        if (cellProvider != null) {
            int columns = getTable().getColumnCount();
            for (int col = 0; col < columns; col++) {
                Control ctrl = cellProvider.getCellControl(getTable(), element, col);
                if (ctrl != null) {
                    // Looks up the row for the element; if the viewer has no item for it, the
                    // control is not placed.
                    TableItem titem = (TableItem) findItem(element);
                    if (titem != null) {
                        // Only one editor per item and column
                        boolean found = false;
                        Iterator<TableEditor> iter = _editors.iterator();
                        while (iter.hasNext()) {
                            TableEditor edit = iter.next();
                            if (titem.equals(edit.getItem()) && col == edit.getColumn()) {
                                found = true;
                                break;
                            }
                        }
                        // If this cell already has an editor, that editor keeps its first control,
                        // and the control returned on this update is not attached here.
                        if (!found) {
                            TableEditor editor = new TableEditor(getTable());
                            // Both grab flags make the control fill the whole cell rather than
                            // keep its preferred size.
                            editor.grabHorizontal = true;
                            editor.grabVertical = true;
                            editor.setEditor(ctrl, titem, col);

                            _editors.add(editor);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void setItemCount(int count) {

        // Dispose the editors of items that are about to be removed
        Iterator<TableEditor> iter = _editors.iterator();
        while (iter.hasNext()) {
            TableEditor edit = iter.next();
            // Table.indexOf returns -1 for an item that is not in the table, so such editors are
            // kept. For example, with editors on rows 0 to 4 and a count of 3, the editors on rows
            // 3 and 4 are disposed.
            int itemIndex = getTable().indexOf(edit.getItem());
            if (itemIndex >= count) {
                edit.getEditor().setVisible(false);
                edit.getEditor().dispose();
                edit.dispose();
                // Removing through the iterator keeps the scan valid while the list shrinks.
                iter.remove();
            }
        }
        super.setItemCount(count);
    }
}
