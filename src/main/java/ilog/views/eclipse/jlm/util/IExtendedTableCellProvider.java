package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

/**
 * Source of per-cell controls that ExtendedTableViewer places over table cells. A null result
 * means the cell gets no control.
 */
public interface IExtendedTableCellProvider {
    /**
     * Returns a control for the given object and column.
     * May return null.
     * @param t The current Table
     * @param elem The current element
     * @param columnIndex the index of the column
     * @return the control to display in that column, if it is not null
     */
    public Control getCellControl(Table t, Object elem, int columnIndex);
}
