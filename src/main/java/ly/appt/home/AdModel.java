/*
 * Value holder for one advertised app: the constructor copies nine strings into public fields and
 * each getter returns its field as stored.
 */
package ly.appt.home;

public class AdModel {
    /**
     * The empty-string defaults never survive construction, because the only constructor
     * overwrites every field, so a null argument leaves that field null.
     */
    public String appName = "",appIconUrl="",appDesc="",appBanner="";
    public String appPkg = "", appRate = "", appSize = "";
    public String appDownload = "";
    public String appVer = "";

    /**
     * Argument order differs from field order: the banner URL comes third, before the package, and
     * the description fifth, so swapped arguments are stored in the wrong fields without any
     * error.
     */
    public AdModel(String mAppName, String mAppIconUrl, String mAppBannerUrl,
                   String mAppPackage, String mAppDesc, String mAppSize, String mAppRate, String appDownload, String appVer) {
        appName = mAppName;
        appIconUrl = mAppIconUrl;
        appPkg = mAppPackage;
        appBanner = mAppBannerUrl;
        appDesc = mAppDesc;
        appSize=mAppSize;
        appRate = mAppRate;
        this.appDownload = appDownload;
        this.appVer = appVer;
    }

    public String getAppDownload() {
        return appDownload;
    }

    public String getAppVer() {
        return appVer;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPkg() {
        return appPkg;
    }

    public String getAppBanner() {
        return appBanner;
    }

    public String getAppDesc() {
        return appDesc;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getAppRate() {
        return appRate;
    }

    public String getAppSize() {
        return appSize;
    }

}
