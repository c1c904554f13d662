package app.box.model;

/**
 * App entry; forced is true only when the given int is exactly 1.
 */
public class AppInfo {
    public String name;
    public String url;
    public String label;
    public int id;
    public int type;
    public boolean forced;

    public AppInfo(String name, String url, String label, int id, int forced, int type) {
        // These defaults are overwritten straight away below.
        this.name="";
        this.url="";
        this.label="";
        this.id=0;
        this.type=0;
        this.forced=false;

        this.name = name;
        this.url = url;
        this.label = label;
        this.id = id;
        this.forced = forced == 1;
        this.type = type;

    }
}
