/*
 * Wraps an integer code for how often a version check should run, and decides from the time of the
 * last check whether one is due now. Each code maps to a resource-bundle key for its display text.
 * equals and hashCode compare only the code, so two instances with the same code are
 * interchangeable.
 */
package se.velvelia.versioncheck.data;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class SSFrequency {

    private static final boolean DEBUG = false;

    public static final int RE_START = 1;
    public static final int DAILY = 2;
    public static final int WEEKLY = 3;
    public static final int MONTHLY = 4;

    /**
     * Maps each code to its key in the versioncheck bundle; toString uses these keys for the label
     * shown to users.
     */
    private static final Map<Integer, String> KEYS = new HashMap<Integer, String>();

    static {
        KEYS.put(RE_START, "settings.reStart");
        KEYS.put(DAILY, "settings.daily");
        KEYS.put(WEEKLY, "settings.weekly");
        KEYS.put(MONTHLY, "settings.monthly");
    }

    private Integer iFrequency;

    public SSFrequency(Integer frequency) {
        iFrequency = frequency;
    }

    private void debug(String msg) {
        if (DEBUG) {
            System.out.println(msg);
        }
    }
    public Integer getFrequency() {
        return iFrequency;
    }

    public String toString() {
        ResourceBundle bundle = ResourceBundle.getBundle("versioncheck");

        return bundle.getString(KEYS.get(iFrequency));
    }

    public int hashCode() {
        // Equal codes give equal hashes, matching equals; for example WEEKLY (3) gives 17 + 111 =
        // 128.
        return 17 + iFrequency.intValue()*37;
    }

    public boolean equals(Object obj) {

        if (!(obj instanceof SSFrequency)) {
            return false;
        }

        SSFrequency f = (SSFrequency) obj;
        return f.iFrequency.equals(iFrequency);
    }

    /**
     * Moves a calendar back one period from now and returns true when last is strictly before that
     * point. Example: WEEKLY at noon on the 15th gives noon on the 8th, so a last check on the 7th
     * is due and one on the 9th is not. RE_START and any unknown code leave check true, so a check
     * runs every time.
     */
    public boolean doCheck(Date last) {

        boolean check = true;

        debug("Last time: " + last);

        Calendar cal = Calendar.getInstance();
        switch (getFrequency()) {

            case SSFrequency.RE_START:
                debug("Check at restart.");
                check = true;
                break;
            case SSFrequency.DAILY:
                cal.add(Calendar.DATE, -1);
                check = cal.getTime().after(last);
                debug("Check daily. Compare " + cal.getTime() + " > " + last);
                break;
            case SSFrequency.WEEKLY:
                cal.add(Calendar.WEEK_OF_MONTH, -1);
                check = cal.getTime().after(last);
                debug("Check weekly. Compare " + cal.getTime() + " > " + last);
                break;
            case SSFrequency.MONTHLY:
                cal.add(Calendar.MONTH, -1);
                check = cal.getTime().after(last);
                debug("Check monthly. Compare " + cal.getTime() + " > " + last);
                break;
            default:
                break;
        }

        debug(check ? "Check" : "Do not check");

        return check;
    }

}
