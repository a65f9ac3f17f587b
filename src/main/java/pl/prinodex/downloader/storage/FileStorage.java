/*
 * Provides static helpers for the downloader's files on local storage. Each movie's files sit in a
 * hidden folder named downDir + ".movie" + movieName, and each file inside is named "." +
 * movieName + suffix; several methods rebuild this path the same way. Other helpers read whole
 * files, apply a reversible XOR to the start of a file, compare bytes at an offset and measure
 * free space through StatFs. The read, scramble and compare helpers report failure as null or -1
 * rather than throwing.
 */
package pl.prinodex.downloader.storage;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import pl.prinodex.downloader.MovieDownloadCache;

public class FileStorage {
    private static String logTag = MovieDownloadCache.class.getSimpleName();
    private static boolean loggingEnabled = true;

    private static final int scrambleLimit = 500000; //scramble first 500000 bytes
    private static final int scrambleChunkSize = 1000; //use 1000 byte rolling buffer
    private static final byte scrambleKey = (byte)0x5d;
    private static final int reservedSpace = 50 * 1024 * 1024; // 50 MB
    private static String assetMarker = "###ASSET###";

    public static boolean isFileCached(String downDir, String movieName, String fileName) {
        // Example: downDir "/d/", movieName "42" and fileName ".mp4" check "/d/.movie42/.42.mp4".
        // No separator is added, so downDir must end with one.
        String workName = downDir + ".movie" + movieName + "/." + movieName + fileName;
        File file = new File(workName);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public static File[] listSubtitleFiles(String downDir, String movieName) {
        String dirToScan = downDir + ".movie" + movieName;
        File subtitleDir = new File(dirToScan);
        // Matches names ending in stl or srt in any case. listFiles returns null when the folder
        // is missing or unreadable.
        return subtitleDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File subtitle) {
                return subtitle.getName().toLowerCase().endsWith("stl") || subtitle.getName().toLowerCase().endsWith("srt");
            }
        });
    }

    public static void renameHiddenFile(String downDir, String movieName, String workFile, String targetFile) {
        String workName = downDir + ".movie" + movieName + "/." + movieName + workFile;
        File sourceFile = new File(workName);
        targetFile = downDir + ".movie" + movieName + "/." + movieName + targetFile;
        File destFile = new File(targetFile);
        // Nothing happens if the source is missing, and the result of renameTo is not passed back
        // to the caller.
        if (sourceFile.exists()) {
            sourceFile.renameTo(destFile);
        }
    }

    public static byte[] readFileBytes(String fileName) {
        File source = new File(fileName);
        byte[] buffer = null;

        // The result is null both for a missing file and for any read error.
        if (source.exists()) {
            try {
                FileInputStream sourceInputStream = new FileInputStream(source);
                // The buffer is sized from available() and filled by a single read() call, so the
                // returned bytes depend on how much that one read delivers. The stream is closed
                // after the read.
                int available = sourceInputStream.available();
                if (loggingEnabled) {
                    Log.d(logTag, "IS available " + available);
                    Log.d(logTag, "length " + source.length());
                }
                buffer = new byte[available];
                sourceInputStream.read(buffer, 0, available);
                sourceInputStream.close();
            } catch(Exception e) {
                if (loggingEnabled) {
                    Log.e(logTag, "loadManifestFile " + fileName, e);
                }
                return null;
            }
        }
        return buffer;
    }

    public static byte[] readScrambledFile(String downDir, String movieName, String workFile) {
        return loadDescrambledFile(downDir, movieName, workFile);
    }

    /**
     * Reads the hidden movie file the same way readFileBytes does, then passes the bytes through
     * invertBytes. Returns null for a missing file or an error.
     */
    private static byte[] loadDescrambledFile(String downDir, String movieName, String workFile) {
        String workName = downDir + ".movie" + movieName + "/." + movieName + workFile;
        File sourceFile = new File(workName);
        byte[] buffer = null;

        if (sourceFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(sourceFile);
                int available = fis.available();
                if (loggingEnabled) {
                    Log.d(logTag, "IS available " + available);
                    Log.d(logTag, "length " + sourceFile.length());
                }
                buffer = new byte[available];
                fis.read(buffer, 0, available);
                fis.close();

                return invertBytes(buffer);
            } catch(Exception e) {
                if (loggingEnabled) {
                    Log.e(logTag, "loadFile " + workName, e);
                }
                return null;
            }
        }
        return buffer;
    }

    /**
     * Each byte is replaced in place by its two's-complement negation and the same array is
     * returned. Applying it twice restores the input, and 0 and -128 map to themselves.
     */
    public static byte[] invertBytes(byte[] buffer) {
        for (int index = 0; index < buffer.length; index++) {
            buffer[index] = (byte) -buffer[index];
        }
        return buffer;
    }

    /**
     * Wykonuje XOR na podanym pliku. Zakodowane w ten sposob pliki
     * ponownie przywracane sa do stanu poczatkowego przez powtarzanie
     * procesu szyfrowania.
     * @param path
     * @return 1 gdy operacja sie powiodla, -1 w przeciwnym razie
     */
    public static int scrambleFile(String path) {
        if (path.startsWith(assetMarker)) {
            return -1;
        }

        RandomAccessFile targetFile = null;
        File sourceFile = null;
        byte[] xorChunk = null;

        try {
            sourceFile = new File(path);
            if (!sourceFile.exists()) return -1;
            targetFile = new RandomAccessFile(path, "rw");
            long length = sourceFile.length();

            // Only the first min(length, 500000) bytes are changed, in chunks of up to 1000.
            // Example: a 2500-byte file is handled as chunks of 1000, 1000 and 500.
            long scrambleBytes = length > scrambleLimit ? scrambleLimit : length;
            xorChunk = new byte[scrambleChunkSize < scrambleBytes ? scrambleChunkSize : (int)scrambleBytes];
            int read = xorChunk.length;
            int offset = 0;
            int position = 0;

            while (offset < scrambleBytes) {
                // Each chunk is read, XORed, and written back over the same bytes by seeking to
                // where the read started.
                position = (int)targetFile.getFilePointer();
                if (xorChunk.length + offset > scrambleBytes) {
                    read = (int)(scrambleBytes - offset);
                }
                targetFile.readFully(xorChunk, 0, read);
                try {
                    // The loop XORs the whole buffer and ends when the index overflow is caught.
                    // In a short final chunk the bytes past read are XORed too, but they are not
                    // written.
                    for (int index = 0; ; index++) {
                        xorChunk[index] ^= scrambleKey;
                    }
                } catch (ArrayIndexOutOfBoundsException aioobe) { /* NOP */ }
                targetFile.seek(position);
                targetFile.write(xorChunk, 0, read);
                offset += read;
            }
            targetFile.close();
            return 1;
        } catch(Throwable whatever) {
            return -1;
        }
    }

    public static long getAvailableSpace() {
        return getAvailableSpace(true);
    }

    public static long getAvailableSpace(boolean spaceReserve) {
        return getAvailableSpace(spaceReserve, null);
    }
    /**
     * Measures path, or "/sdcard/" when path is null, and falls back to the external storage
     * directory; if both fail, the space counts as 0. With spaceReserve, 50 MB is subtracted, so
     * 30 MB free gives -20 MB.
     */
    public static long getAvailableSpace(boolean spaceReserve, String path) {
        StatFs stat = null;
        long totalSize = 0;

        try {
            stat = new StatFs(path != null ? path : "/sdcard/");
        } catch (Exception e) {
            try {
                stat = new StatFs(android.os.Environment.getExternalStorageDirectory().getPath());
            } catch (Exception e1) { //NOP
            }
        }
        if (stat != null) {
            totalSize = ((long)stat.getAvailableBlocks() * stat.getBlockSize());
        }
        if (spaceReserve) {
            return (totalSize - reservedSpace);
        }
        return totalSize;
    }

    /**
     * Reads compareBuffer.length bytes starting seekPosition bytes into the file. Returns 1 on a
     * match, 0 on a mismatch, and -1 for the asset marker, a missing file or an error. A short
     * read near the end of the file leaves zeros in the check buffer.
     */
    public static int compareFileBytesAt(String filePath, int seekPosition, byte[] compareBuffer) {
        if (filePath.startsWith(assetMarker)) {
            return -1;
        }
        RandomAccessFile targetFile = null;
        byte[] checkBuffer = null;
        File sourceFile = null;
        boolean compare = true;
        int offset = seekPosition;
        try {
            sourceFile = new File(filePath);
            if (!sourceFile.exists()) return -1;
            targetFile = new RandomAccessFile(filePath, "r");
            checkBuffer = new byte[compareBuffer.length];
            targetFile.skipBytes(offset);
            targetFile.read(checkBuffer);
            compare = Arrays.equals(checkBuffer, compareBuffer);
            targetFile.close();
            return compare ? 1 : 0;
        } catch (Throwable whatever) {
            return -1;
        }
    }
}
