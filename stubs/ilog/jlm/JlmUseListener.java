// Stand-in for the license-manager library, which no registry serves: written from its callers.
package ilog.jlm;

/** Told when license keys have been used or changed. */
public interface JlmUseListener {
    void keysUsed();
}
