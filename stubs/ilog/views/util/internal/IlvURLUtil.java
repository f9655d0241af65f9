// Stand-in for the license-manager library's URL helper, which no registry serves: written from
// its callers.
package ilog.views.util.internal;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class IlvURLUtil {
    /** Returns the file of a file: URL, its %-escapes decoded. */
    public static File convertFileURLToFile(URL url) {
        try {
            return new File(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Returns the URL that a string names: a string that starts with a URL scheme is that URL, any
     * other string is a file path. An unknown protocol throws MalformedURLException.
     */
    public static URL convertFilenameToURL(String name, boolean ignored) throws MalformedURLException {
        if (name.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
            return new URL(name);
        }
        return new File(name).toURI().toURL();
    }
}
