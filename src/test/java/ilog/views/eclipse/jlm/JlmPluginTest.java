/*
 * Checks that the running plug-in has given the license manager its keys provider:
 * Jlm.getPropertiesFile is null with no location set and becomes the keys file's URL once the
 * workspace preference names it.
 */
package ilog.views.eclipse.jlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ilog.jlm.Jlm;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class JlmPluginTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.clearKeysFileLocation();
    }

    @Test
    public void startedPluginHandsItsKeysProviderToTheLicenseManager() throws Exception {
        assertNotNull(JlmPlugin.getCurrentInstance());
        assertNull(Jlm.getPropertiesFile());
        File keys = TestSupport.keysFile();
        TestSupport.workspacePreferences().put(JlmKeysProvider.PROPERTY_KEYS_FILE_LOCATION, keys.getPath());
        // Jlm asks the provider on each call, so a preference put after start-up is seen.
        assertEquals(keys.toURI().toURL(), Jlm.getPropertiesFile());
    }
}
