package pl.prinodex.cpgo.Utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import pl.prinodex.cpgo.General.CpGoProcess;

public class FileManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static FileManager instance = new FileManager();

    /**
     * returns the FileManager instance.
     *
     * @return the FileManager instance
     */
    public static FileManager getInstance() {
        return instance;
    }

    /**
     * reads an InputStream into a file under app files folder and then if the file already exists
     * it returns the existing file
     *
     * @param fileName        the name of the file to store the content of that inputStream
     * @param fileInputStream an inputStream made of bytes
     * @return File object containing the data provided in fileInputStream
     */
    public File getOrCopyFile(String fileName, InputStream fileInputStream) {
        //first check if the filer exists
        File file = new File(CpGoProcess.getAppContext().getFilesDir(), fileName);
        // if the file does not exist, copy it to custom file
        if (!file.exists()) {
            // copyToFile returns null on failure, so this method can return null; a file that
            // already exists is returned as is, even if it is empty or partly written.
            file = IOUtils.copyToFile(fileInputStream, file);
        }
        return file;

    }

    /**
     * Returns null when the file is not in the app files folder.
     */
    public File getFile(String fileName) {
        File file = new File(CpGoProcess.getAppContext().getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        } else {
            return file;
        }
    }

    public boolean fileExists(String fileName) {
        File file = new File(CpGoProcess.getAppContext().getFilesDir(), fileName);
        return file.exists() ? true : false;
    }

    public List<String> listFileNames(String path) {
        File baseDirectory = new File(path);
        List<String> fileName = new ArrayList<>();
        if (baseDirectory.listFiles() != null) {
            // listFiles gives null when the path is not a readable directory, so an empty list is
            // returned. The names come out in reverse listing order, and that order is not sorted.
            List<File> list = Arrays.asList(baseDirectory.listFiles());
            Collections.reverse(list);
            for (File f : list)
                fileName.add(f.getName());
        }

        return fileName;
    }

    /**
     * Writes content to a file with the same name as its directory, at <external
     * root>/<name>/<name>, replacing any earlier content.
     */
    public void saveToExternalStorage(String content, String directoryName) {
        FileWriter fw = null;

        try {
            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String extPath = rootPath + "/" + directoryName;

            File extDir = new File(extPath);
            boolean doSave = true;

            // The save is skipped when the directory cannot be created. mkdir creates only the
            // last level, so a name with missing parent folders fails.
            if (!extDir.exists())
                doSave = extDir.mkdir();

            if (doSave) {
                File logFile = new File(extPath, directoryName);
                fw = new FileWriter(logFile);
                fw.write(content);
                fw.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as saveToExternalStorage but under a given path; every exception is caught and printed.
     */
    public void writeToDirectory(String content, String path, String fileName) {
        FileWriter fw = null;

        try {
            File extDir = new File(path);
            boolean doSave = true;

            if (!extDir.exists())
                doSave = extDir.mkdir();

            if (doSave) {
                File logFile = new File(path, fileName);
                fw = new FileWriter(logFile);
                fw.write(content);
                fw.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a text file line by line, appending "<br>" after each line.
     */
    public String readFile(String fileName, String folderPath) {
        FileInputStream fis = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            // The path is joined without a separator, so folderPath must end with "/". A missing
            // file gives an empty string.
            fis = new FileInputStream(folderPath + fileName);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = reader.readLine();
            while (line != null) {
                // Original line endings are replaced by "<br>", so even the last line ends with
                // one.
                sb.append(line).append("<br>");
                line = reader.readLine();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }


}
