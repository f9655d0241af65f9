package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

/**
 * A multiline label that uses a StyledText internally.
 * <p>
 * The difference between a StyledText that is not editable and
 * this label is that the label has no caret and that
 * the background of the label is automatically the background
 * of the parent.
 */
public class FriendlyMultilineLabel extends StyledText {
    
    /**
     * Creates a new multiline label.
     * 
     * @param parent the parent composite
     * @param style a bit mask of style constants, such as SWT.LEFT,
     *  SWT.RIGHT, SWT.BEGINNING, SWT.CENTER, SWT.END or SWT.FILL
     * @param messages the lines of the label
     */
    public FriendlyMultilineLabel(Composite parent, int style, String[] messages) {
        super(parent, style);
        // Lines are joined with '\n' and no trailing newline: {"a", "b"} gives "a\nb", and an
        // empty array gives an empty label.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < messages.length; i++) {
            buffer.append(messages[i]);
            if (i < messages.length - 1)
                buffer.append('\n');
        }
        init(buffer.toString());
    }
    
    public FriendlyMultilineLabel(Composite parent, int style, String message) {
        super(parent, style);
        init(message);
    }
    
    private void init(String message) {
        setText(message);
        setEditable(false);
        // Removing the caret keeps the read-only text from showing an insertion point.
        setCaret(null);
        // The parent's background is copied only once, so later changes to the parent are not
        // followed.
        setBackground(getParent().getBackground());
    }
}
