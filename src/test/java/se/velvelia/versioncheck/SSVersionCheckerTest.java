/*
 * Tests SSVersionChecker against a local HTTP server and the vc.data settings file in the working
 * directory. A check must report only a higher build and record itself, written settings must
 * round-trip through a new checker, SSFrequency must decide when a check is due, and launchBrowser
 * must hand an address to a browser. Each test first removes vc.data, because a newly built
 * checker picks up whatever settings were saved there.
 */
package se.velvelia.versioncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import se.velvelia.versioncheck.data.SSFrequency;

class SSVersionCheckerTest {

    /**
     * Has no port, so it suits the tests that never make a request.
     */
    private static final String CHECK_URL = "http://localhost/version.txt";

    @BeforeEach
    void removeSettings() {
        // Returns false when the file is absent, which is ignored.
        new File("vc.data").delete();
    }

    @Test
    void checkFindsOnlyAHigherBuild() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/version.txt", exchange -> {
            // Key=value lines. Build 5 is one above the checker's build 4.
            byte[] body = "build=5\nversion=1.1.0\napplicationName=Test App\ndownloadUrl=http://localhost/download\n"
                    .getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/version.txt";
        try {
            SSVersionChecker older = new SSVersionChecker("1.0.0", 4, url);
            assertTrue(older.check());
            assertEquals("1.1.0", older.getNewVersion());
            assertEquals("Test App", older.getNewApplicationName());
            assertEquals("http://localhost/download", older.getDownloadUrl());
            // the check is saved, so the next start does not check again
            assertFalse(new SSVersionChecker("1.0.0", 4, url).shouldCheck());

            // Build 5 is not higher than the served build 5, so no update is reported.
            assertFalse(new SSVersionChecker("1.1.0", 5, url).check());
        } finally {
            server.stop(0);
        }
        // The server is stopped, so the request fails, and check returns false instead of
        // throwing.
        assertFalse(new SSVersionChecker("1.0.0", 4, url).check());
    }

    @Test
    void writtenSettingsAreReadByANewChecker() throws Exception {
        SSVersionChecker checker = new SSVersionChecker("1.0.0", 1, CHECK_URL);
        checker.setCheck(false);
        checker.setFrequency(new SSFrequency(SSFrequency.MONTHLY));
        checker.writeConfig();

        SSVersionChecker read = new SSVersionChecker("1.0.0", 1, CHECK_URL);
        assertFalse(read.isCheck());
        assertEquals(new SSFrequency(SSFrequency.MONTHLY), read.getFrequency());
        // The last-check time is persisted along with the check flag and frequency.
        assertEquals(checker.getLastCheck(), read.getLastCheck());

        // an unreadable file gives the default settings
        Files.writeString(new File("vc.data").toPath(), "corrupt");
        SSVersionChecker defaults = new SSVersionChecker("1.0.0", 1, CHECK_URL);
        assertEquals(new SSFrequency(SSFrequency.WEEKLY), defaults.getFrequency());
        // The defaults are a weekly frequency with checking enabled.
        assertTrue(defaults.shouldCheck());
    }

    @Test
    void checksWhenTheFrequencyHasPassedSinceTheLastCheck() {
        SSFrequency reStart = new SSFrequency(SSFrequency.RE_START);
        SSFrequency daily = new SSFrequency(SSFrequency.DAILY);
        SSFrequency weekly = new SSFrequency(SSFrequency.WEEKLY);
        SSFrequency monthly = new SSFrequency(SSFrequency.MONTHLY);

        // Two days ago passes a daily interval but not a weekly one. Nine days passes weekly but
        // not monthly, and forty days passes monthly.
        assertTrue(daily.doCheck(daysAgo(2)));
        assertFalse(weekly.doCheck(daysAgo(2)));
        assertTrue(weekly.doCheck(daysAgo(9)));
        assertFalse(monthly.doCheck(daysAgo(9)));
        assertTrue(monthly.doCheck(daysAgo(40)));

        Date now = new Date();
        // RE_START is due even for a check made this instant, while the timed frequencies are not.
        assertTrue(reStart.doCheck(now));
        assertFalse(daily.doCheck(now));
        assertFalse(weekly.doCheck(now));
        assertFalse(monthly.doCheck(now));

        SSVersionChecker checker = new SSVersionChecker("1.0.0", 1, CHECK_URL);
        // No saved file means checking is on, and setCheck(false) then blocks it.
        assertTrue(checker.shouldCheck());
        checker.setCheck(false);
        assertFalse(checker.shouldCheck());
    }

    @Test
    void launchBrowserOpensTheAddress() throws Exception {
        // Expects the browser command in the test environment to write the address it received to
        // this file.
        File opened = new File("browser.out");
        opened.delete();

        new SSVersionChecker("1.0.0", 1, CHECK_URL).launchBrowser("http://localhost/download");

        // the browser runs on its own: wait for it
        for (int i = 0; i < 100 && opened.length() == 0; i++) {
            // Polls at most 100 times at 100 ms, about ten seconds, and stops as soon as the file
            // has content.
            Thread.sleep(100);
        }
        assertEquals("http://localhost/download", Files.readString(opened.toPath()).trim());
    }

    private static Date daysAgo(int days) {
        // The 24L forces long arithmetic. For 40 days, 40 × 86,400,000 = 3,456,000,000 ms, which
        // would overflow an int.
        return new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000);
    }
}
