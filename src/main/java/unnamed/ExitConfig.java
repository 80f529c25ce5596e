package unnamed;

/**
 * Shared settings of the exit page. A section header puts its title and app JSON array here
 * before it starts MoreAppActivity. The four tables hold the details shown for each app: size,
 * rating, downloads and version, one picked at random per app.
 */
public class ExitConfig {
    public static String moreAppsTitle = "";
    public static String moreAppsJson = "[]";

    public static String[] sizeValues = {"2.8 MB", "3.5 MB", "4.2 MB", "5.6 MB", "7.1 MB"};
    public static String[] ratingValues = {"4.1 ★", "4.3 ★", "4.5 ★", "4.6 ★", "4.8 ★"};
    public static String[] downloadValues = {"10K+", "50K+", "100K+", "500K+", "1M+"};
    public static String[] versionValues = {"1.0", "1.1", "1.2", "2.0", "2.1"};
}
