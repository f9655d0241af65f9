/*
 * Abstract JFace dialog base that shows an icon beside a multiline label built from the messages
 * array, in a resizable shell titled from the title field. Subclasses set title and messages
 * before the dialog opens, because configureShell reads the first and createMessageArea reads the
 * second.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract base class for dialogs with an icon and a message.
 */
public abstract class IconAndMessageDialog extends org.eclipse.jface.dialogs.IconAndMessageDialog {
    
    protected String title;
    /**
     * Each element becomes one line of the label. The array must be non-null when the message area
     * is built, since its length is read.
     */
    protected String[] messages;

    public IconAndMessageDialog(Shell parentShell) {
        super(parentShell);
        
        // RESIZE is added so the user can widen the shell, and the label's grab flags let it
        // stretch along with it.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    /**
     * {@inheritDoc}
     * 
     * Overridden to have a 2-column layout.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        ((GridLayout)composite.getLayout()).numColumns = 2;
        return composite;
    }

    /**
     * {@inheritDoc}
     * 
     * Overridden to show the messages in a multiline label.
     */
    @Override
    protected Control createMessageArea(Composite composite) {
        String oldMessage = message;
        try {
            // With message null the base class creates only the icon, so the label below is the
            // only message text.
            message = null;
            Control area = super.createMessageArea(composite);
            Control messageLabel = new FriendlyMultilineLabel(composite, getMessageLabelStyle(), messages);
            GridData data = new GridData();
            data.horizontalAlignment = GridData.FILL;
            data.grabExcessHorizontalSpace = true;
            data.verticalAlignment = GridData.BEGINNING;
            data.minimumWidth = convertHorizontalDLUsToPixels(300);
            messageLabel.setLayoutData(data);
            return area;
        } finally {
            message = oldMessage;
        }
    }
}
