/*
 * Replaces the single message label of the JFace error dialog with a FriendlyMultilineLabel and
 * leaves the status details and buttons to the base class. The base field message is cleared only
 * while the base message area is built, then restored, so other code reading it still sees the
 * original text.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ErrorDialog extends org.eclipse.jface.dialogs.ErrorDialog {
    
    public ErrorDialog(Shell parentShell, String dialogTitle, 
                       String message, IStatus status, int displayMask) {
        super(parentShell, dialogTitle, message, status, displayMask);
    }

    @Override
    protected Control createMessageArea(Composite composite) {
        // The field is restored in the finally block, so it keeps the caller's text even if
        // building the area throws.
        String oldMessage = message;
        try {
            // Hide the message from the base class so it is shown in a multiline label instead
            message = null;
            Control area = super.createMessageArea(composite);
            Control messageLabel = new FriendlyMultilineLabel(composite, getMessageLabelStyle(), oldMessage);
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
