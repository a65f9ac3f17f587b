/*
 * Static helpers that move bytes and text between streams, files, assets and strings. Errors are
 * swallowed rather than thrown. readAllBytes, copyToFile, and readResource on a failed asset open
 * return null. readAsString and readFileText return whatever text was read before the failure.
 */
package pl.prinodex.cpgo.Utils;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;

public class IOUtils {
    private static final String TAG = "IOUtils";
    private static final boolean DEBUG = false;

    /**
     * Copies in 1 KB chunks until read returns -1. A null stream or any exception gives null, and
     * an empty stream gives an empty array. The input stream is left open for the caller.
     */
    public static byte[] readAllBytes(InputStream iStream) {
        byte[] retval = null;
        if (iStream != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[1024];
                int n = 0;
                do {
                    n = iStream.read(buf, 0, buf.length);
                    if (n != -1)
                        output.write(buf, 0, n);
                } while (n != -1);
                retval = output.toByteArray();
                output.close();
            } catch (Exception e1) {
                retval = null;
            }
        }
        return retval;
    }

    /**
     * Creates or overwrites destFile. It returns destFile after the input is exhausted, or null if
     * opening or reading fails. The caller still owns inputStream.
     */
    public static File copyToFile(InputStream inputStream, File destFile) {
        File file = null;
        FileOutputStream out;
        try {
            out = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int n = 0;
            while ((n = inputStream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            file = destFile;
        } catch (Exception e1) {
            file = null;
        }

        return file;
    }

    /**
     * The loop ends on any read of 0 or less, not only on -1. toString decodes with the platform
     * default charset. OutOfMemoryError is also swallowed, which returns the partial text.
     */
    public static String readAsString(InputStream iStream) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int length; (length = iStream.read(buffer)) > 0; )
                result.write(buffer, 0, length);
            iStream.close();
        } catch (IOException | OutOfMemoryError e) {
        }

        return result.toString();
    }

    public static String readResource(String filePath) {
        String retval = null;
        // Any path containing "asset" anywhere takes the asset branch, including something like
        // "/sdcard/assets/a.txt".
        if (filePath.contains("asset")) {
            // Example: "/android_asset/help/menu.json" becomes "help/menu.json", a path relative
            // to the assets root.
            String assetPath = filePath.replaceAll("/android_asset/", "");
            try {
                AssetManager assets = MainActivity.getInstance().getResources().getAssets();
                retval = readAsString(assets.open(assetPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            retval = readFileText(new File(filePath));
        }
        return retval;
    }

    public static String readFileText(File file) {
        String path = file.getAbsolutePath();
        StringBuilder text = new StringBuilder();

        try {
            // Decodes as UTF-8 with an 8 KB buffer; readLine drops the line breaks, so a file
            // holding "a\nb" gives "ab".
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path), "utf8"), 8192);
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return text.toString();

    }

    public static InputStream stringToStream(String content) {
        // Encodes with the platform default charset, the same charset readAsString decodes with.
        return new ByteArrayInputStream(content.getBytes());
    }

}
