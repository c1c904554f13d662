package app.box.net;

import android.content.Context;

/**
 * Names a cache file that is resolved against the context's data directories.
 */
public class FileStore {

    public String fileName;
    public Context context;
    public FileStore(String fileName, Context context) {
        this.fileName="";
        this.fileName = fileName;
        this.context = context;

    }
}
