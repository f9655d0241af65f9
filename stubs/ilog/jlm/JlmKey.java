// Stand-in for the license-manager library, which no registry serves: written from its callers.
// Its keys file format is its own: one key a line, fields separated by '|':
//   product|version|licence type|site name|expiry|maintenance expiry|host id|licence id|application|banner
// with dates as yyyy-MM-dd and the banner as true or false. Blank lines and lines starting with '#'
// are skipped; a line that does not parse is not a well-formed key.
package ilog.jlm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** One key read from a keys file. */
public class JlmKey {
    String product, version, licenseType, siteName, hostId, licenseId, application;
    Date expiry, maintenanceExpiry;
    boolean banner;

    /** Returns the key on the line, or null when the line is not a well-formed key. */
    static JlmKey parse(String line) {
        String[] fields = line.split("\\|", -1);
        if (fields.length != 10
                || !(fields[9].equals("true") || fields[9].equals("false"))) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        JlmKey key = new JlmKey();
        try {
            key.expiry = format.parse(fields[4]);
            key.maintenanceExpiry = format.parse(fields[5]);
        } catch (ParseException ex) {
            return null;
        }
        key.product = fields[0];
        key.version = fields[1];
        key.licenseType = fields[2];
        key.siteName = fields[3];
        key.hostId = fields[6];
        key.licenseId = fields[7];
        key.application = fields[8];
        key.banner = Boolean.parseBoolean(fields[9]);
        return key;
    }
}
