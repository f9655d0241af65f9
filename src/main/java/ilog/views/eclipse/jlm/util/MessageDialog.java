/*
 * JFace message dialog variant whose text is an array of lines shown in a FriendlyMultilineLabel
 * inside a resizable shell. The constructor hands the base class a null message and keeps the
 * lines in messages, which createMessageArea reads. The static helpers build a dialog with a fixed
 * set of buttons, open it modally and, for the question forms, map the pressed button to a
 * boolean. Each single-string overload wraps its text in a one-element array.
 */
package ilog.views.eclipse.jlm.util;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class MessageDialog extends org.eclipse.jface.dialogs.MessageDialog {

    protected String[] messages;

    public MessageDialog(Shell parentShell, String dialogTitle,
            Image dialogTitleImage, String[] dialogMessages, int dialogImageType,
            String[] dialogButtonLabels, int defaultIndex) {
        // A null message goes to super so the base class never renders the text itself; the lines
        // live only in messages.
        super(parentShell, dialogTitle, dialogTitleImage, null, dialogImageType,
                dialogButtonLabels, defaultIndex);
        messages = dialogMessages;
        
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected Control createMessageArea(Composite composite) {
        String oldMessage = message;
        try {
            message = null;
            Control area = super.createMessageArea(composite);
            // The minimumWidth of 300 horizontal dialog units is converted to pixels using the
            // dialog font, so the label's minimum width follows the font size.
            Control messageLabel = new FriendlyMultilineLabel(composite, getMessageLabelStyle(), messages);
            GridData data = new GridData();
            data.horizontalAlignment = GridData.FILL;
            data.grabExcessHorizontalSpace = true;
            data.verticalAlignment = GridData.BEGINNING;
            data.minimumWidth = convertHorizontalDLUsToPixels(300);
            messageLabel.setLayoutData(data);
            return area;
        } finally {
            // Restoring puts the field back as it was, which here is the null passed to super.
            message = oldMessage;
        }
    }

    // Convenience methods that show the messages in a multiline label.
    public static void openInformation(Shell parent, String title, String[] message) {
        new MessageDialog(parent, title, null, message, 
                org.eclipse.jface.dialogs.MessageDialog.INFORMATION,
                new String[]{IDialogConstants.OK_LABEL}, 0).open();
    }

    public static void openInformation(Shell parent, String title, String message) {
        openInformation(parent, title, new String[] { message });
    }

    public static void openWarning(Shell parent, String title, String[] message) {
        new MessageDialog(parent, title, null, message, 
                org.eclipse.jface.dialogs.MessageDialog.WARNING,
                new String[]{IDialogConstants.OK_LABEL}, 0).open();
    }

    public static void openWarning(Shell parent, String title, String message) {
        openWarning(parent, title, new String[] { message });
    }

    public static void openError(Shell parent, String title, String[] message) {
        new MessageDialog(parent, title, null, message, 
                org.eclipse.jface.dialogs.MessageDialog.ERROR,
                new String[]{IDialogConstants.OK_LABEL}, 0).open();
    }

    public static void openError(Shell parent, String title, String message) {
        openError(parent, title, new String[] { message });
    }

    public static boolean openConfirm(Shell parent, String title, String[] message) {
        int rc = new MessageDialog(parent, title, null, message, 
                org.eclipse.jface.dialogs.MessageDialog.QUESTION,
                new String[]{IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0).open();
        // open returns the index of the pressed button. OK equals 0, which is the index of the OK
        // button, so true means OK was pressed, and any other code, such as 1 for Cancel, gives
        // false.
        return rc == MessageDialog.OK;
    }

    public static boolean openConfirm(Shell parent, String title, String message) {
        return openConfirm(parent, title, new String[] { message });
    }

    public static boolean openYesNoQuestion(Shell parent, String title, String[] message) {
        int rc = new MessageDialog(parent, title, null, message, 
                org.eclipse.jface.dialogs.MessageDialog.QUESTION,
                new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 0).open();
        // The same mapping applies here: Yes is button 0 and matches OK, so Yes gives true and No
        // gives false.
        return rc == MessageDialog.OK;
    }

    public static boolean openYesNoQuestion(Shell parent, String title, String message) {
        return openYesNoQuestion(parent, title, new String[] { message });
    }
}
