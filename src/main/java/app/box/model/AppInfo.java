package app.box.model;

/**
 * App entry; inAppDownload is true only when the given apk int is exactly 1.
 */
public class AppInfo {
    public String name;
    public String icon;
    public String url;
    public int weight;
    public int id;
    public boolean inAppDownload;

    public AppInfo(String name, String icon, String url, int weight, int apk, int id) {
        this.name = name;
        this.icon = icon;
        this.url = url;
        this.weight = weight;
        this.id = id;
        this.inAppDownload = apk == 1;

    }
}
