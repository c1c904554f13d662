package app.box.model;

/**
 * Holds only the download url; the app's name is not kept.
 */
public class AppIdentity {

    public String url;

    public AppIdentity(String name, String url) {
        this.url = url;

    }
}
