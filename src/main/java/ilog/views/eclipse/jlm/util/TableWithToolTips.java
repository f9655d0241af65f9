package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Helper to add tool-tips to a multicolumn table.
 */
public class TableWithToolTips {
    
    /**
     * Adds tool-tips to the given table, set up so that when the user hovers
     * the mouse over a table cell whose text does not fit, a pop-up appears
     * with the full text shown in the cell. Cells that contain an image get
     * no tool-tip.
     * <p>
     * Note that any key strokes and mouse movements will dismiss the tool-tip.
     * <p>
     * The style for the <em>table</em> has to include {@link SWT#FULL_SELECTION}.
     * 
     * @param table the Table to update.
     */
    public static void addTableToolTips(final Table table) {
        // Hit-testing uses table.getItem(Point) at any x position in the row. The check fails
        // before any listener is attached.
        if ((table.getStyle() & SWT.FULL_SELECTION) == 0) {
            throw new IllegalArgumentException("table style does not include SWT.FULL_SELECTION");
        }
        
        final Shell shell = table.getShell();
        
        Listener listener = new Listener() {
            // At most one tool-tip shell exists per table. It is replaced on each hover and
            // dropped on any key press or mouse move.
            private Shell tooltip = null;
            
            public void handleEvent(Event event) {
                switch (event.type) {
                case SWT.KeyDown:
                case SWT.MouseMove:
                // Dispose also frees the tool-tip when the table goes away, since the tool-tip
                // shell belongs to the table's shell, not the table.
                case SWT.Dispose:
                    if (tooltip != null) {
                        tooltip.dispose();
                        tooltip = null;
                    }
                    break;
                case SWT.MouseHover:
                    TableItem item = table.getItem(new Point(event.x, event.y));
                    if (item != null) {
                        // Avoids a second pop-up when hovers arrive without a mouse move between
                        // them.
                        if (tooltip != null && !tooltip.isDisposed())
                            tooltip.dispose();
                        
                        int columnIndex = -1;
                        // Scans from the last column down with both edges inclusive, so a point on
                        // a shared border picks the right-hand column. A point past the last
                        // column leaves -1 and shows no tool-tip.
                        for (int i = table.getColumnCount() - 1; i >= 0; i--) {
                            Rectangle bounds = item.getBounds(i);
                            if (bounds.x <= event.x && event.x <= bounds.x + bounds.width) {
                                columnIndex = i;
                                break;
                            }
                        }
                        if (columnIndex >= 0 && item.getImage(columnIndex) == null) {
                            String text = item.getText(columnIndex);
                            if (text.length() > 0) {
                                // The shell is created before knowing whether the text fits,
                                // because the label inside it does the measuring. It is disposed
                                // below if no tool-tip is needed.
                                tooltip = new Shell(shell, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
                                Label label = new Label(tooltip, SWT.NONE);
                                label.setText(text);
                                label.setFont(item.getFont(columnIndex));
                                int labelWidth = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
                                
                                Rectangle bounds = item.getBounds(columnIndex);
                                int margin;
                                // In Windows, the margin is larger for the first column
                                // than for the other columns
                                if (SWT.getPlatform().equals("win32"))
                                    margin = (columnIndex == 0) ? 17 : 11;
                                else if (SWT.getPlatform().equals("gtk"))
                                    margin = 3;
                                else
                                    margin = 5;
                                
                                // Shows the pop-up only when the cell is narrower than the text
                                // plus the platform margin. Example on win32, column 2, 80-pixel
                                // text: the margin is 11, so the pop-up shows for cells under 91
                                // pixels.
                                if (bounds.width < labelWidth + margin) {
                                    FillLayout layout = new FillLayout();
                                    layout.marginWidth = 2;
                                    tooltip.setLayout(layout);
                                    tooltip.setBackground(item.getBackground(columnIndex));
                                    label.setBackground(item.getBackground(columnIndex));
                                    label.setForeground(item.getForeground(columnIndex));
                                    Point size = tooltip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                                    // The pop-up is placed over the cell itself so the full text
                                    // covers the clipped text. The net vertical shift is -1 on
                                    // win32, +4 on gtk and +2 elsewhere.
                                    Point pt = table.toDisplay(bounds.x, bounds.y);
                                    if (SWT.getPlatform().equals("win32")) {
                                        pt.x += (columnIndex == 0) ? 12 : 2;
                                        pt.y -= 3;
                                    }
                                    else if (SWT.getPlatform().equals("gtk")) {
                                        pt.y += 2;
                                    }
                                    tooltip.setBounds(pt.x, pt.y + 2, size.x, size.y);
                                    tooltip.setVisible(true);
                                }
                                else {
                                    tooltip.dispose();
                                    tooltip = null;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        };
        table.addListener(SWT.MouseHover, listener);
        table.addListener(SWT.MouseMove, listener);
        table.addListener(SWT.KeyDown, listener);
        table.addListener(SWT.Dispose, listener);
    }
    
    /**
     * Adds tool-tips to the given table header, set up so that when the user
     * hovers the mouse over a column header whose text does not fit, a
     * tool-tip appears with the full text of the header. The tool-tips are
     * updated when a column is resized.
     * <p>
     * Columns whose header contains an image get no tool-tip; any tool-tip
     * previously set on such a column is removed.
     * 
     * @param table the Table
     */
    public static void addTableHeaderToolTips(final Table table) {
        // One listener instance serves all columns.
        class HeaderListener implements Listener {
            void updateTooltip(TableColumn column) {
                boolean has_tip = false;
                if (column.getImage() == null) {
                    String text = column.getText();
                    if (text.length() > 0) {
                        // Temporary label used only to measure the text width
                        Label label = new Label(table, SWT.NONE);
                        label.setText(text);
                        label.setFont(table.getFont());
                        int labelWidth = label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
                        label.dispose();
                        int margin;
                        if (SWT.getPlatform().equals("win32"))
                            margin = 15;
                        else if (SWT.getPlatform().equals("gtk"))
                            margin = 9;
                        else
                            margin = 11;
                        // Same fit test as for cells, using the header margin: on win32 a 60-pixel
                        // title gets a tool-tip while the column is narrower than 75 pixels.
                        if (column.getWidth() < labelWidth + margin) {
                            has_tip = true;
                            // Sets the text only when it changed, since this runs on every resize
                            // event.
                            if (!text.equals(column.getToolTipText()))
                                column.setToolTipText(text);
                        }
                     }
                }
                // Clears a tip set earlier once the title fits again or an image has been added.
                if (!has_tip && column.getToolTipText() != null)
                    column.setToolTipText(null);
            }
            
            void enableOn(TableColumn column) {
                column.addListener(SWT.Resize, this);
                column.addListener(SWT.Dispose, this);
                updateTooltip(column);
            }
            
            void disableOn(TableColumn column) {
                column.removeListener(SWT.Resize, this);
                column.removeListener(SWT.Dispose, this);
            }

            public void handleEvent(Event e) {
                switch (e.type) {
                case SWT.Resize:
                    updateTooltip((TableColumn)e.widget);
                    break;
                case SWT.Dispose:
                    // Detaches from a column being disposed.
                    disableOn((TableColumn)e.widget);
                    break;
                }
            }
        }

        HeaderListener headerListener = new HeaderListener();
        
        int columnCount = table.getColumnCount();
        // Only columns present now get listeners. Columns added later have no header tool-tips.
        for (int i = 0; i < columnCount; i++) {
            TableColumn tableColumn = table.getColumn(i);
            headerListener.enableOn(tableColumn);
        }
    }
    
    private TableWithToolTips() {}
    
}
