/*
 * Tests how JlmKeysProvider reads the keys file location from two preference scopes, both written
 * through TestSupport: configuration (installation) and instance (workspace). A stored path must
 * come back as its file URL, a value that cannot become a URL must be logged as a warning, and a
 * non-empty workspace value must win. Tests leave the key set, so tearDown removes it from both
 * scopes after each one.
 */
package ilog.views.eclipse.jlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.junit.After;
import org.junit.Test;

public class JlmKeysProviderTest {
    private static final String KEY = JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION;

    @After
    public void tearDown() throws Exception {
        TestSupport.clearKeysFileLocation();
    }

    @Test
    public void keysFileLocationIsTheUrlOfTheSetFile() throws Exception {
        JlmKeysProvider provider = new JlmKeysProvider();
        // With neither scope holding the key, the location is null.
        assertNull(provider.getKeysFileLocation());
        File keys = TestSupport.keysFile();
        TestSupport.configurationPreferences().put(KEY, keys.getPath());
        // The provider was built before the put and still sees it, so the location is read on each
        // call; a plain path is turned into its file URL.
        assertEquals(keys.toURI().toURL(), provider.getKeysFileLocation());
    }

    @Test
    public void locationThatCannotBecomeAUrlIsLoggedAsAWarning() {
        final List<IStatus> logged = new ArrayList<IStatus>();
        // Collects every status logged while the try block runs; removing it in finally keeps a
        // failed assertion from leaving it attached to the plug-in log.
        ILogListener listener = (status, plugin) -> logged.add(status);
        JlmPlugin.getCurrentInstance().getLog().addLogListener(listener);
        try {
            // No URL handler exists for this protocol, so building the URL fails and the provider
            // must fall back to null.
            TestSupport.workspacePreferences().put(KEY, "nosuchprotocol:keys.jlm");
            assertNull(new JlmKeysProvider().getKeysFileLocation());
        } finally {
            JlmPlugin.getCurrentInstance().getLog().removeLogListener(listener);
        }
        // Exactly one warning is expected for the one bad value.
        assertEquals(1, logged.size());
        assertEquals(IStatus.WARNING, logged.get(0).getSeverity());
    }

    @Test
    public void workspaceValueWinsOverTheInstallationValue() {
        TestSupport.configurationPreferences().put(KEY, "in installation");
        assertEquals("in installation", JlmKeysProvider.getKeysFileLocationFromPreferences());
        TestSupport.workspacePreferences().put(KEY, "in workspace");
        assertEquals("in workspace", JlmKeysProvider.getKeysFileLocationFromPreferences());
        // An empty workspace value counts as unset, so the installation value shows through again.
        TestSupport.workspacePreferences().put(KEY, "");
        assertEquals("in installation", JlmKeysProvider.getKeysFileLocationFromPreferences());
    }
}
