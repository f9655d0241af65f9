// Stand-in for the license-manager library, which no registry serves: written from its callers.
package ilog.jlm;

import java.net.URL;

/** Tells the license manager where the keys file is, and asks the user for it. */
public interface JlmKeysProvider {
    /** Returns the keys file location, or null when there is none. */
    URL getKeysFileLocation();

    /** Asks the user for the keys file location; returns what the provider's dialog returns. */
    int askForKeysFileLocation();
}
