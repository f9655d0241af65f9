// Stand-in for the license-manager library, which no registry serves: written from its callers.
package ilog.jlm;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The dialogs that the license manager shows; a user interface implements them. */
public abstract class JlmDialogs {

    /** Gives the keys shown in a keys table. */
    public interface KeysProducer {
        JlmKey[] getKeys();
    }

    /** Remembers whether the user hid the expiry warning, handed in with the warning. */
    public interface ExpiresWarningSettings {
        /** The file the settings are kept in; null when they are not kept. */
        File getPreferencesFile();

        boolean getHideExpireWarning1();

        boolean getHideExpireWarning7();

        void setHideExpireWarning1(boolean hide);

        void setHideExpireWarning7(boolean hide);

        /** Called when the warning dialog was closed with OK. */
        void dialogDone(int numDays);
    }

    /** Gives every well-formed key of the keys file, valid or not. */
    public static class WellFormedKeys implements KeysProducer {
        public JlmKey[] getKeys() {
            List<JlmKey> keys = new ArrayList<JlmKey>();
            URL location = Jlm.getPropertiesFile();
            if (location != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(location.openStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null;) {
                        line = line.trim();
                        JlmKey key = line.isEmpty() || line.startsWith("#") ? null : JlmKey.parse(line);
                        if (key != null) {
                            keys.add(key);
                        }
                    }
                } catch (IOException ex) {
                    // An unreadable keys file has no well-formed key.
                }
            }
            return keys.toArray(new JlmKey[keys.size()]);
        }
    }

    public abstract boolean isEventThread();

    public abstract void invokeLater(Runnable runnable);

    public abstract void showExpiresWarning(int expiresInDays, String[] dialogMessages,
            ExpiresWarningSettings settings, int numDays, String dialogTitle);

    public abstract void showFailureDialog(String[] messages, boolean seriousFailure, String dialogTitle);

    public abstract void showErrorDialog(String message, String dialogTitle);

    /** Returns the text for the key; the English text is its own key. */
    public static String getString(String key) {
        return key;
    }

    /**
     * Returns the table row of a key: 1 site name, 2 licence type, 3 product, 4 version, 6 expiry,
     * 7 expiry not passed, 9 banner, 10 maintenance expiry, 11 maintenance not passed, 12 host id,
     * 13 host id matches this machine, 14 licence id, 15 application.
     */
    public static Object[] JlmKeyToRow(JlmKey key) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date start = today.getTime();
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            hostName = null;
        }
        Object[] row = new Object[16];
        row[1] = key.siteName;
        row[2] = key.licenseType;
        row[3] = key.product;
        row[4] = key.version;
        row[6] = key.expiry;
        row[7] = Boolean.valueOf(!key.expiry.before(start));
        row[9] = Boolean.valueOf(key.banner);
        row[10] = key.maintenanceExpiry;
        row[11] = Boolean.valueOf(!key.maintenanceExpiry.before(start));
        row[12] = key.hostId;
        row[13] = Boolean.valueOf(key.hostId.equalsIgnoreCase(hostName));
        row[14] = key.licenseId;
        row[15] = key.application;
        return row;
    }
}
