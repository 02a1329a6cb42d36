/*
 * Opens a URL in a browser, using the AWT Desktop browse action when the platform supports it and
 * otherwise starting the xdg-open command.
 */
package se.velvelia.versioncheck.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens web addresses in the user's default browser.
 */
public class BrowserLauncher {

    /**
     * Opens url in the default browser, through Desktop where it can browse, else with xdg-open.
     * @param url   URL to open
     * @throws IOException  if no browser could be started
     */
    public static void openURL(String url) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (URISyntaxException e) {
                // A malformed address is wrapped, so callers see one exception type for both bad
                // input and launch failure.
                throw new IOException(e);
            }
        } else {
            // The process starts and is not waited on, so an xdg-open failure after launch is not
            // reported here.
            new ProcessBuilder("xdg-open", url).inheritIO().start();
        }
    }
}
