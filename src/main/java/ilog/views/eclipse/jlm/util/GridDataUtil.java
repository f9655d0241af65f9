package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * Creates <em>GridData</em> objects in an organized fashion
 * (column is "horizontal" and row is "vertical").
 */
public class GridDataUtil {
    
    /**
     * Creates a <em>GridData</em> for a composite for which, vertically, there is only
     * one row or there is no control to grab the excess space.
     * <p>
     * The following <em>GridData</em> fields are modified:
     * <ul>
     * <li> <em>verticalAlignment</em> with the given value;
     * <li> <em>grabExcessVerticalSpace</em> to <em>true</em> when <em>verticalAlignment</em>
     *  is <em>FILL</em>;
     * <li> <em>horizontalAlignment</em> to <em>FILL</em>;
     * <li> <em>grabExcessHorizontalSpace</em>, set to <em>true</em>.
     * </ul>
     * 
     * @param verticalAlignment the alignment for vertical placement
     * @return the <em>GridData</em> object
     */
    public static GridData createVBoxGridData(int verticalAlignment) {
        GridData gridData = new GridData();
        gridData.verticalAlignment = verticalAlignment;
        // Only FILL grabs extra vertical space. With BEGINNING, CENTER or END the cell keeps its
        // natural height and the space goes elsewhere.
        if (verticalAlignment == SWT.FILL)
            gridData.grabExcessVerticalSpace = true;
        
        // Horizontal fill and grab are unconditional, so the control always spans the composite's
        // width.
        gridData.horizontalAlignment = SWT.FILL;
        gridData.grabExcessHorizontalSpace = true;
        
        return gridData;
    }
    
    /**
     * Creates a <em>GridData</em> for a composite for which, horizontally, there is only
     * one column or there is no control to grab the excess space.
     * <p>
     * The following <em>GridData</em> fields are modified:
     * <ul>
     * <li> <em>verticalAlignment</em> with the given value;
     * <li> <em>horizontalAlignment</em> with <em>FILL</em> if
     *  <em>fillHorizontal</em> is <em>true</em>, or <em>BEGINNING</em>
     *  otherwise;
     * <li> <em>grabExcessHorizontalSpace</em>, set to <em>true</em> when
     *  <em>fillHorizontal</em> is <em>true</em>.
     * </ul>
     * 
     * @param verticalAlignment the alignment for vertical placement
     * @param fillHorizontal a flag to indicate whether the horizontal is to be filled
     * @return the <em>GridData</em> object
     */
    public static GridData createHBoxGridData(int verticalAlignment, boolean fillHorizontal) {
        GridData gridData = new GridData();
        gridData.verticalAlignment = verticalAlignment;
        gridData.horizontalAlignment = fillHorizontal ? SWT.FILL : SWT.BEGINNING;
        // Vertical space is never grabbed here, whatever verticalAlignment is. Only the horizontal
        // direction can take extra room.
        if (fillHorizontal)
            gridData.grabExcessHorizontalSpace = true;
        
        return gridData;
    }
    
    
    
    /**
     * The class holds static factory methods only, so no instances are created.
     */
    private GridDataUtil() {}
}
