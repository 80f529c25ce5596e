package unnamed;

/**
 * One app of an exit page section: the five fields of its ad data entry and the four details
 * drawn from the ExitConfig tables (size, rating, downloads, version).
 */
public class AppInfo {
    String name, iconUrl, bannerUrl, packageName, desc;
    String size, rating, downloads, version;

    public AppInfo(String name, String iconUrl, String bannerUrl, String packageName, String desc,
                   String size, String rating, String downloads, String version) {
        this.name = name;
        this.iconUrl = iconUrl;
        this.bannerUrl = bannerUrl;
        this.packageName = packageName;
        this.desc = desc;
        this.size = size;
        this.rating = rating;
        this.downloads = downloads;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSize() {
        return size;
    }

    public String getRating() {
        return rating;
    }
}
