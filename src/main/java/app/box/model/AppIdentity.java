package app.box.model;

/**
 * Holds only the key; appId is not kept.
 */
public class AppIdentity {

    public String key;

    public AppIdentity(String appId, String key) {
        this.key="";
        this.key = key;

    }
}
