/*
 * Drives the settings dialog from SSVersionChecker.getSettingsDialog through its Swing components.
 * It walks the component tree to find the combo box, check box, labels and buttons, then sets the
 * frequency and clicks buttons by their text on the event thread. Saved settings are read back by
 * building a new checker from vc.data, so the test can see that Apply and OK persist a choice
 * while Cancel leaves the file unchanged.
 */
package se.velvelia.versioncheck.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import se.velvelia.versioncheck.SSVersionChecker;
import se.velvelia.versioncheck.data.SSFrequency;

class SSSettingsDialogTest {

    private static final String CHECK_URL = "http://localhost/version.txt";

    @BeforeEach
    void removeSettings() {
        new File("vc.data").delete();
    }

    @Test
    void dialogSavesOnOkAndApplyButNotOnCancel() throws Exception {
        SSVersionChecker checker = new SSVersionChecker("1.2.3", 7, CHECK_URL);
        JDialog dlg = open(checker);
        JComboBox<?> frequency = find(dlg, JComboBox.class).get(0);
        // Four entries, matching the four SSFrequency constants.
        assertEquals(4, frequency.getItemCount());
        assertEquals(new SSFrequency(SSFrequency.WEEKLY), frequency.getSelectedItem());
        assertTrue(find(dlg, JCheckBox.class).get(0).isSelected());
        assertTrue(labelTexts(dlg).contains("1.2.3"));
        // Both the version and the build number passed to the checker appear as label text.
        assertTrue(labelTexts(dlg).contains("7"));

        choose(dlg, SSFrequency.DAILY, "Apply");
        // Apply saves the choice but leaves the dialog open.
        assertTrue(dlg.isShowing());
        assertEquals(new SSFrequency(SSFrequency.DAILY), savedFrequency());

        // Cancel closes the dialog, and the file still holds DAILY.
        choose(dlg, SSFrequency.MONTHLY, "Cancel");
        assertFalse(dlg.isShowing());
        assertEquals(new SSFrequency(SSFrequency.DAILY), savedFrequency());

        dlg = open(checker);
        choose(dlg, SSFrequency.MONTHLY, "OK");
        assertFalse(dlg.isShowing());
        assertEquals(new SSFrequency(SSFrequency.MONTHLY), savedFrequency());
    }

    @Test
    void panelShowsTheLastCheckNotToday() {
        SSSettingsPanel panel = new SSSettingsPanel();
        panel.setData(new SSVersionChecker("1.2.3", 7, CHECK_URL));

        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // No check has been made yet, so the last-check date is the epoch, shown in medium date
        // format.
        assertTrue(labelTexts(panel.getPanel()).contains(format.format(new Date(0))));
        assertFalse(labelTexts(panel.getPanel()).contains(format.format(new Date())));
    }

    private static JDialog open(SSVersionChecker checker) throws InterruptedException {
        JDialog dlg = checker.getSettingsDialog(new JFrame());
        // invokeLater returns at once, so the loop waits up to about ten seconds for the dialog to
        // appear.
        SwingUtilities.invokeLater(() -> dlg.setVisible(true));
        for (int i = 0; i < 100 && !dlg.isShowing(); i++) {
            Thread.sleep(100);
        }
        assertTrue(dlg.isShowing());
        return dlg;
    }

    private static void choose(JDialog dlg, int frequency, String button) throws Exception {
        // invokeAndWait returns only after the click handlers have run, so savedFrequency reads
        // the file after any save.
        SwingUtilities.invokeAndWait(() -> {
            find(dlg, JComboBox.class).get(0).setSelectedItem(new SSFrequency(frequency));
            for (JButton b : find(dlg, JButton.class)) {
                // Every button whose text matches is clicked, not just the first.
                if (button.equals(b.getText())) {
                    b.doClick();
                }
            }
        });
    }

    private static SSFrequency savedFrequency() {
        return new SSVersionChecker("1.2.3", 7, CHECK_URL).getFrequency();
    }

    private static List<String> labelTexts(Container container) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : find(container, JLabel.class)) {
            texts.add(label.getText());
        }
        return texts;
    }

    /**
     * Depth-first search that adds each matching component before its descendants. The first combo
     * box found is therefore the first in layout order.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
