// Stand-in for the license-manager library, which no registry serves: written from its callers.
// It verifies no key, so no key is valid: the licence check stays in force.
package ilog.jlm;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The license manager. */
public class Jlm {
    private static JlmKeysProvider keysProvider;
    private static final List<JlmUseListener> useListeners = new CopyOnWriteArrayList<JlmUseListener>();

    public static void setKeysProvider(JlmKeysProvider provider) {
        keysProvider = provider;
    }

    /** Returns the keys file location given by the keys provider, or null. */
    public static URL getPropertiesFile() {
        return keysProvider == null ? null : keysProvider.getKeysFileLocation();
    }

    /** Tells every use listener that the keys may have changed. */
    public static void keysChanged() {
        for (JlmUseListener listener : useListeners) {
            listener.keysUsed();
        }
    }

    public static void addJlmUseListener(JlmUseListener listener) {
        useListeners.add(listener);
    }

    public static void removeJlmUseListener(JlmUseListener listener) {
        useListeners.remove(listener);
    }

    /** Returns the valid keys: none, since this stand-in can verify no key. */
    public static JlmKey[] getAllValidKeys() {
        return new JlmKey[0];
    }

    /** Returns the valid keys in use: none, since this stand-in can verify no key. */
    public static JlmKey[] getUsedValidKeys(boolean ignored) {
        return new JlmKey[0];
    }
}
