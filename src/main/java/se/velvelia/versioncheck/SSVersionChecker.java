/*
 * Checks a remote properties file for a newer build, and keeps a small serialized file in the
 * working directory that records whether to check, how often, and when the last check ran. The
 * constructor loads those settings through readConfig. shouldCheck combines the enabled flag with
 * the SSFrequency schedule. check fetches the remote file, compares its build with the current one
 * and saves the new last-check time through writeConfig. The fetched properties stay in the
 * instance, so getNewVersion, getDownloadUrl and getNewApplicationName only return values after a
 * successful check. getSettingsDialog passes this object to the settings and button panels so they
 * work on the same settings.
 */
package se.velvelia.versioncheck;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;

import se.velvelia.versioncheck.data.SSFrequency;
import se.velvelia.versioncheck.gui.SSSettingsPanel;
import se.velvelia.versioncheck.gui.SSVersionCheckerButtonPanel;
import se.velvelia.versioncheck.util.BrowserLauncher;

public class SSVersionChecker {

    /**
     * Written first in the config file; readConfig reads it and discards it.
     */
    private static final int CONFIG_VERSION = 1;

    private static final String FILE_NAME = "vc.data";

    // Some keywords used in version.txt
    public static final String BUILD = "build";
    public static final String VERSION = "version";

    public static final String APPLICATION_NAME = "applicationName";
    public static final String DOWNLOAD_URL = "downloadUrl";


    private String      iCurrentVersion;
    private int         iCurrentBuild;
    private String      iCheckUrl;

    private boolean     iCheck;
    private  SSFrequency iFrequency;

    private Date        iLastCheck;

    /**
     * Filled by check from the remote file and empty until then.
     */
    private Properties iReadProperties;

    /**
     * Constructor
     * @param currentVersion    current version, ex. "1.0.0"
     * @param currentBuild      current build number, ex. 1
     * @param checkUrl          URL for checking new version, must point to a flat file containing
     *                          build, version and download.
     */
    public SSVersionChecker(String currentVersion, int currentBuild, String checkUrl) {
        super();

        iCurrentVersion = currentVersion;
        iCurrentBuild = currentBuild;
        iCheckUrl = checkUrl;
        iReadProperties = new Properties();

        // readConfig assigns iFrequency on every path, including failure, so shouldCheck can
        // dereference it right after construction.
        readConfig();

    }

    /**
     * Returns a dialog where you can change frequency and see last check
     * @return JDialog
     */
    public JDialog getSettingsDialog(JFrame parent) {

        // The versioncheck bundle must be on the classpath, and getString throws
        // MissingResourceException for an absent key.
        ResourceBundle bundle = ResourceBundle.getBundle("versioncheck");


        // The dialog is modal, so setVisible(true) blocks the caller until it closes.
        JDialog dlg = new JDialog(parent, bundle.getString("settings.dialog.title"), true);

        final SSSettingsPanel panel = new SSSettingsPanel();
        panel.setData(this);
        dlg.setLayout(new BorderLayout());

        dlg.add(panel.getPanel(), BorderLayout.CENTER);
        SSVersionCheckerButtonPanel buttonPanel = new SSVersionCheckerButtonPanel(dlg, this, panel);
        dlg.add(buttonPanel.getPanel(), BorderLayout.SOUTH);


        dlg.pack();


        return dlg;

    }

    public boolean shouldCheck() {

        // A check is due only when checking is enabled and the frequency says enough time has
        // passed; with the default last check of Date(0), every periodic frequency is due.
        return iCheck & iFrequency.doCheck(iLastCheck);
    }

    /**
     * Check if new version from iCheckUrl
     * @return boolean  Returns true if new build found.
     */
    public boolean check() {

        boolean newVersion = false;

        try {

            // Open "version.txt"
            HttpURLConnection con = (HttpURLConnection) new URL(iCheckUrl).openConnection();
            con.setRequestMethod("GET");
            con.setDoInput(true);

            // try-with-resources closes the stream before the finally block disconnects.
            try (InputStream in = con.getInputStream()) {
                // Properties.load adds to the entries already held, so keys from an earlier check
                // remain unless the new file sets them again.
                iReadProperties.load(in);
            } finally {
                con.disconnect();
            }

            // Check build, if higher then there is a new version
            String build = iReadProperties.getProperty(BUILD);
            // Example: with current build 5, "build=7" gives true, while "build=5" or a missing
            // key gives false. A non-numeric value throws NumberFormatException, which the catch
            // below handles, so the method returns false and iLastCheck stays unchanged.
            newVersion = build != null && Integer.parseInt(build) > iCurrentBuild;

            // Update last check
            iLastCheck = new Date();

            // Reached only when the fetch and parse succeeded, and persists the new time so the
            // next run's shouldCheck measures from now.
            writeConfig();

        } catch (Throwable t) {
            // Any failure, network or parsing, is only printed, and the caller sees false.
            t.printStackTrace();
        }

        return newVersion;
    }

    /**
     * Will launch the current default browser with url.
     * @param url   URL to start browser with
     */
    public void launchBrowser(String url) {
        try {
            BrowserLauncher.openURL(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

     /**
     * Return new version
     * @return  Version as string
     */
    public String getNewVersion() {
        return iReadProperties.getProperty(VERSION);
    }

     /**
     * Return download URL
     * @return  Download URL as string
     */
    public String getDownloadUrl() {
        return iReadProperties.getProperty(DOWNLOAD_URL);
    }

      /**
     * Return new application name
     * @return  name as string
     */
    public String getNewApplicationName() {
        return iReadProperties.getProperty(APPLICATION_NAME);
    }

      /**
     * Get current version
     * @return  current version as string
     */
    public String getCurrentVersion() {
        return iCurrentVersion;
    }

      /**
     * Get current build
     * @return  current build number
     */
    public int getCurrentBuild() {
        return iCurrentBuild;
    }


      /**
     * Get date of last check
     * @return  last check date
     */
    public Date getLastCheck() {
        return iLastCheck;
    }


    public String getCheckUrl() {
        return iCheckUrl;
    }


    public boolean isCheck() {
        return iCheck;
    }

    public void setCheck(boolean check) {
        iCheck = check;
    }

    public SSFrequency getFrequency() {
        return iFrequency;
    }

    public void setFrequency(SSFrequency frequency) {
        iFrequency = frequency;
    }

    public void writeConfig() {

        // The field order here must match readConfig exactly. The file name is relative, so the
        // file is written to the process working directory.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(FILE_NAME))) {

            out.writeInt(CONFIG_VERSION);
            out.writeBoolean(iCheck);
            out.writeObject(iLastCheck);
            // Only the int code is stored; readConfig rebuilds the SSFrequency from it.
            out.writeInt(iFrequency.getFrequency());

        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    private void readConfig() {

        try {
            File file = new File(FILE_NAME);

            // If file exists
             if (file.exists()) {
                try (FileInputStream fileIn = new FileInputStream(FILE_NAME);
                     ObjectInputStream in = new ObjectInputStream(fileIn)) {

                    // Read values, skipping the config version
                    in.readInt();
                    iCheck = in.readBoolean();
                    iLastCheck = (Date) in.readObject();
                    iFrequency = new SSFrequency(in.readInt());
                }

            } else {
                // Set default settings
                iCheck = true;
                iLastCheck = new Date(0); // Force check at first run
                iFrequency = new SSFrequency(SSFrequency.WEEKLY);
            }

        } catch (Throwable t) {
            // Any failure, including a partly read file, resets all three fields below, so none is
            // left null or half loaded.
            t.printStackTrace();

            // Unreadable file, use default settings
            iCheck = true;
            iLastCheck = new Date(0);
            iFrequency = new SSFrequency(SSFrequency.WEEKLY);
        }

    }

    public static void main(String args[]) throws Exception {

        // An optional first argument replaces the default check URL. The demo checks only if one
        // is due, then shows the settings dialog over an empty frame.
        String checkUrl = args.length > 0 ? args[0] : "http://updates.example/app/jfsb/version.txt";
        SSVersionChecker checker = new SSVersionChecker("0.0.1", 1, checkUrl);
        if (checker.shouldCheck()) {
            System.out.println("Performing check...");
            System.out.println(checker.check() ? "New version found." : "No new version found.");
        } else {
            System.out.println("Do not check!!!");
        }

        JFrame frame = new JFrame("VersionCheck");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400,300);
        frame.setVisible(true);

        JDialog dlg = checker.getSettingsDialog(frame);
        dlg.setVisible(true);

    }


}
