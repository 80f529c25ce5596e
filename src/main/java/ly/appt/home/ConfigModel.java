/*
 * Holds a service on/off flag, a daily count and a list of rollout time strings, set once by the
 * constructor and returned by getters.
 */
package ly.appt.home;

import java.util.ArrayList;

public class ConfigModel {
    boolean isServiceEnabled;
    int totalInDay;
    ArrayList<String> timeRollout = new ArrayList<>();

    public ConfigModel(boolean isServiceEnabled, int totalInDay, ArrayList<String> timeRollout) {
        this.isServiceEnabled = isServiceEnabled;
        this.totalInDay = totalInDay;
        // The caller's list is stored and later returned as the same reference, so changes to it
        // after construction show through getTimeRollout.
        this.timeRollout = timeRollout;
    }
    public boolean isServiceEnabled() {
        return isServiceEnabled;
    }

    public ArrayList<String> getTimeRollout() {
        return timeRollout;
    }

    public int getTotalInDay() {
        return totalInDay;
    }
}
