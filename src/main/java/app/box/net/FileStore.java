/*
 * Persists a string as a UTF-8 file in a "data" directory beside the app's files directory, under
 * a file name fixed per instance; DownloadIconView reads the same path back when it starts.
 */
package app.box.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileStore {

    public String fileName;
    public Context context;
    public FileStore(String fileName, Context context) {
        this.fileName = fileName;
        this.context = context;

    }

    /**
     * Writes the text to "data/fileName" next to the files directory, the file that is read back.
     */
    public void saveCache(Context context, String content) {
        File fData = new File(context.getFilesDir().getParent() + File.separator + "data");
        if (!fData.exists()) {
            fData.mkdir();
        }
        // The stream opens without append, so each call replaces the whole file; an I/O error only
        // prints a stack trace and nothing is thrown to the caller.
        try (FileOutputStream fos = new FileOutputStream(new File(fData, fileName))) {
            fos.write(content.getBytes("utf8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
