package ilog.views.eclipse.jlm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

/** Helpers for the tests: dialogs answered from a timer, widget look-ups, keys file settings. */
public class TestSupport {

    /** Runs the action on the first visible shell with the title, once it opens within 10 s. */
    public static void whenShellOpens(final String title, final Consumer<Shell> action) {
        final Display display = Display.getCurrent();
        display.timerExec(100, new Runnable() {
            int tries = 100;

            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && title.equals(shell.getText())) {
                        action.accept(shell);
                        return;
                    }
                }
                if (--tries > 0) {
                    display.timerExec(100, this);
                }
            }
        });
    }

    /** Returns the controls of the type under the composite that the filter accepts. */
    public static <T extends Control> List<T> find(Composite parent, Class<T> type, Predicate<T> filter) {
        List<T> found = new ArrayList<T>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child) && filter.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type, filter));
            }
        }
        return found;
    }

    /** Presses the button whose label, without mnemonics, is the text. */
    public static void press(Composite parent, final String text) {
        press(find(parent, Button.class, b -> b.getText().replace("&", "").equals(text)).get(0));
    }

    public static void press(Button button) {
        if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    public static void processEvents() {
        while (Display.getCurrent().readAndDispatch()) {
        }
    }

    public static Preferences workspacePreferences() {
        return InstanceScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID);
    }

    public static Preferences configurationPreferences() {
        return ConfigurationScope.INSTANCE.getNode(JlmPlugin.PLUGIN_ID);
    }

    /** Removes the keys file location from every scope. */
    public static void clearKeysFileLocation() throws Exception {
        workspacePreferences().remove(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION);
        configurationPreferences().remove(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION);
    }

    /** Writes a keys file with the lines and returns it. */
    public static File keysFile(String... lines) throws IOException {
        File file = File.createTempFile("keys", ".jlm");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(lines));
        return file;
    }
}
