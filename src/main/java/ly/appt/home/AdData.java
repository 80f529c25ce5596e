/*
 * Holds process-wide mutable static values: several numeric settings, a preferences file name, a
 * server base address and five string lists that start empty and are shared by every caller.
 */
package ly.appt.home;

import java.util.ArrayList;

public class AdData {
    public static int NOTICRI_TIME_1=10;
    public static int NOTICRI_TIME_2=16;
    public static int NOTICRI_TIME_3=20;
    public static int NO_MATCH_AFTER_HOURS=2;
    public static int MINUTE=0 ;
    public static String MY_PREFS_NAME="MY_PREFS_NAME";
    public static String AD_SERVER_URL="http://adserver.example/www/serverdata/";
    /**
     * Nothing here keeps the five lists the same length, so any code that reads them by a shared
     * index must add to all five together, in the same order.
     */
    public static ArrayList<String> data_more_app_link = new ArrayList<>();
    public static ArrayList<String> data_more_app_name = new ArrayList<>();
    public static ArrayList<String> data_more_app_icon = new ArrayList<>();
    public static ArrayList<String> data_more_app_desc = new ArrayList<>();
    public static ArrayList<String> data_more_app_banner = new ArrayList<>();
}
