/*
 * Wraps a DataInputStream or DataOutputStream for a path, which may be a normal file or an asset
 * marked with ASSET_PREFIX, and records read failures in an error field instead of throwing. A
 * caller first gets an instance from openForRead, openForWrite or openWriter, then calls open,
 * then uses the typed read or write calls, and finally calls close. Static helpers handle related
 * jobs. They XOR-scramble the head of a file and record that state per path in SharedPreferences.
 * They also compute free storage and format byte counts. A last group deletes directory trees and
 * reverses byte order.
 */
package pl.prinodex.cpgo.Common.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;

public class DataFile {

    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_EOF = -2;
    public static final int STATUS_FAILED = -3;
    public static final String PREFS_NAME = "xored_files_vc5";
    /**
     * 52,428,800 bytes are held back from the reported free space when computeFreeSpace is asked
     * to check the download directory.
     */
    private static final int RESERVED_BYTES = 1024 * 1024 * 50;

    private static SharedPreferences prefs = null;

    private static String ASSET_PREFIX = "###ASSET###";

    private static final int MAX_XOR_BYTES = 500000; //portion of xored data at the start of the file
    /**
     * 1000-byte blocks, so at most 500 read-xor-write rounds cover the 500000-byte prefix.
     */
    private static final int BLOCK_SIZE = MAX_XOR_BYTES / 500; //data is xored block-wise
    private static final byte XOR_KEY = 0x5D;

    private DataInputStream input;
    private DataOutputStream output;
    private File file;
    private boolean readMode;
    private String path;
    /**
     * Starts at 0 (STATUS_OK). Read methods set it to STATUS_ERROR, and nothing in this class
     * resets it, so one failure marks the whole session.
     */
    private int error;

    private DataFile(boolean readMode, String path, int status) {
        file = null;
        input = null;
        this.readMode = readMode;
        this.path = path;
        output = null;
    }

    public int getError() {
        return error;
    }

    /**
     * Only prepares the object; no stream exists until open is called.
     */
    public static DataFile openForRead(String path) {
        DataFile file = new DataFile(true, path, STATUS_ERROR);
        file.file = new File(path);
        return file;
    }

    public String getPath2() {
        return path;
    }

    /**
     * Creates an empty file when none exists; a failure to create it is only printed.
     */
    public static DataFile openForWrite(String path) {
        File f = new File(path);
        if (!f.exists())
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return new DataFile(false, path, STATUS_ERROR);
    }

    public static DataFile openWriter(String path, int status) {
        return new DataFile(false, path, status);
    }

    protected void finalize()
            throws Throwable {
        if (input != null) {
            input.close();
            input = null;
        }
        if (output != null) {
            output.close();
            output = null;
        }
        path = null;
        super.finalize();
    }

    public void open() {
        open(false);
    }

    /**
     * An asset path is opened only in read mode, and in write mode it opens nothing. A file path
     * always gets an input stream when the file exists, and also an output stream when not in read
     * mode. With append false, the FileOutputStream truncates the file to zero length.
     */
    public void open(boolean append) {
        if (path.startsWith(ASSET_PREFIX)) {
            if (readMode) {
                try {
                    input = new DataInputStream(MainActivity.getInstance().getResources().getAssets().open(path.substring(ASSET_PREFIX.length())));
                } catch (IOException e) {
                    input = null;
                }
                return;
            }
        } else {
            try {
                input = new DataInputStream(new FileInputStream(path));
            } catch (FileNotFoundException e) {
                input = null;
            }
            try {
                if (!readMode)
                    output = new DataOutputStream(new FileOutputStream(path, append));
            } catch (FileNotFoundException e) {
                output = null;
            }
            return;
        }
    }

    /**
     * Creates the File lazily for instances that open with openForWrite or openWriter, and casts
     * the long length to int.
     */
    public int getLength() {
        if (file == null)
            file = new File(path);
        return (int) file.length();
    }

    public void close() {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
            }
            input = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
            }
            output = null;
        }
    }

    public boolean isReadMode() {
        return readMode;
    }

    public byte readByte() {
        byte b;
        try {
            b = input.readByte();
        } catch (Throwable e) {
            b = 0;
            error = STATUS_ERROR;
        }
        return b;
    }

    /**
     * Reads only when available() already covers count; otherwise it sets error and returns the
     * zero-filled array. An IOException leaves error unchanged.
     */
    public byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        try {
            if (input.available() >= count) {
                int r = input.read(bytes);
                if (r != count)
                    error = STATUS_ERROR;
            } else
                error = STATUS_ERROR;

        } catch (IOException e) {
        }
        return bytes;

    }

    /**
     * Same rule as readBytes, but fills the caller's buffer at offset and returns that same
     * buffer.
     */
    public byte[] readInto(byte[] buffer, int offset, int count) {
        try {
            if (input.available() >= count) {
                int r = input.read(buffer, offset, count);
                if (r != count)
                    error = STATUS_ERROR;
            } else
                error = STATUS_ERROR;

        } catch (IOException e) {
        }
        return buffer;

    }

    /**
     * On failure, returns 0 and sets error, so a caller must check getError to tell a real 0 from
     * a failed read.
     */
    public short readShort() {
        short s;
        try {
            s = input.readShort();
        } catch (Throwable e) {
            s = 0;
            error = STATUS_ERROR;
        }
        return s;
    }

    public int readInt() {
        int i;
        try {
            i = input.readInt();
        } catch (Throwable e) {
            i = 0;
            error = STATUS_ERROR;
        }
        return i;
    }

    public String readUtf() {
        String str;
        try {
            str = input.readUTF();
        } catch (Throwable e) {
            str = null;
            error = STATUS_ERROR;
        }
        return str;
    }

    public void writeByte(byte b) {
        try {
            output.writeByte(b);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeShort(short s) {
        try {
            output.writeShort(s);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void writeInt(int i) {
        try {
            output.writeInt(i);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * null is written as an empty string, so it reads back as "" and never as null.
     */
    public void writeUtf(String str) {
        try {
            if (str == null)
                str = "";
            output.writeUTF(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Skips only in read mode and only when available() covers count; in any other case it sets
     * error.
     */
    public void skipBytes(int count) {
        try {
            if (readMode && input.available() >= count) {
                input.skipBytes(count);
            } else
                error = STATUS_ERROR;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two instances are equal when they share the class, the mode and the path.
     */
    public boolean equals(Object obj) {
        if (obj.getClass() == getClass()) {
            DataFile df = (DataFile) obj;
            if (readMode == df.readMode && path.equals(df.path))
                return true;
        }
        return false;
    }

    public static long getFreeSpace() {
        return getFreeSpaceOf(true);
    }

    public static long getFreeSpaceOf(boolean checkDownloadDirExists) {
        return computeFreeSpace(checkDownloadDirExists, null);
    }

    /**
     * Calls DownloadSettings.getInstance first, which loads the downloader preferences on the
     * first call. It measures the given path or "/sdcard/", and uses the external storage
     * directory when StatFs rejects that path; if both fail it reports 0 free bytes.
     */
    public static long computeFreeSpace(boolean checkDownloadDirExists, String path) {

        DownloadSettings.getInstance();
        String dirName = (path == null) ? "/sdcard/" : path;

        StatFs stat = null;
        try {
            stat = new StatFs(dirName);
        } catch (Exception e) {
            try {
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            } catch (Exception e2) {
            }
        }

        long free = 0;
        if (stat != null) {
            // The long cast comes before the multiply: 1,000,000 blocks of 4096 bytes is
            // 4,096,000,000, which would overflow int.
            free = (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
        // The result can go negative: with 10 MB free and the reserve applied, about -40 MB is
        // returned.
        return checkDownloadDirExists ? free - RESERVED_BYTES : free;
    }

    /**
     * Picks the largest 1024-power unit below size. For 1536, exp is 1, giving "1.5 kB"; for
     * 5,242,880, exp is 2, giving "5.0 MB". Negative sizes give "0 B", and the decimal separator
     * follows the default locale.
     */
    public static String formatSize(long size) {
        if (size < 0)
            return "0 B";

        long unit = 1024;
        if (size < unit)
            return (size + " B");

        int exp = (int) (Math.log(size) / Math.log(unit));
        String str = "" + "kMGTPE".charAt(exp - 1);

        return String.format("%.1f %sB", (double) size / Math.pow(unit, exp), str);
    }

    /**
     * On failure, returns NaN, which can never compare equal to a stored value, and sets error.
     */
    public double readDouble() {
        double d;
        try {
            d = input.readDouble();
        } catch (Throwable e) {
            d = Double.NaN;
            error = STATUS_ERROR;
        }
        return d;
    }

    public void writeDouble(double d) {
        try {
            output.writeDouble(d);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    public void writeByteArray(byte[] b, int length) {
        try {
            output.write(b, 0, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure, returns -1, which can also be a stored value, so getError is the only reliable
     * check.
     */
    public long readLong() {
        long l;
        try {
            l = input.readLong();
        } catch (Throwable e) {
            l = -1;
            error = STATUS_ERROR;
        }
        return l;
    }

    public void writeLong(long l) {
        try {
            output.writeLong(l);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * XORs the first min(length, 500000) bytes of the file with XOR_KEY in place. Running it twice
     * restores the file. It returns 1 on success and -1 for asset paths, missing files or any
     * error.
     */
    public static int xorFile(String path) {
        if (path.startsWith(ASSET_PREFIX))
            return -1;

        RandomAccessFile raf;
        try {
            File tmp = new File(path);
            if (!tmp.exists())
                return -1;
            raf = new RandomAccessFile(path, "rw");

            long fileSize = tmp.length();

            // A 2500-byte file gives bytesLeft 2500 and a 1000-byte buffer, so the blocks are
            // 1000, 1000 and 500. A 300-byte file gives a single 300-byte block. An empty file
            // gives a zero-length buffer, so the loop never runs and 1 is returned.
            int bytesLeft = (fileSize > MAX_XOR_BYTES) ? MAX_XOR_BYTES : (int) fileSize;
            byte[] buffer = (BLOCK_SIZE < bytesLeft) ? new byte[BLOCK_SIZE] : new byte[bytesLeft];
            int offset = 0, number = buffer.length;

            long tmpOffset;
            while (offset < bytesLeft) {
                // The position is saved before the read so the block can be written back over the
                // bytes it came from.
                tmpOffset = raf.getFilePointer();

                if ((buffer.length + offset) > bytesLeft) //last block has special size
                    number = bytesLeft - offset;

                raf.readFully(buffer, 0, number);

                int i = 0;
                try {
                    // The whole buffer is XORed until the index runs past its end. Only number
                    // bytes are written back, so for a short last block the stale tail never
                    // reaches the file.
                    while (true) {
                        buffer[i] = (byte) (buffer[i] ^ XOR_KEY);
                        i++;
                    }
                } catch (ArrayIndexOutOfBoundsException tmpException) {
                    raf.seek(tmpOffset);
                    raf.write(buffer, 0, number);
                    offset += number;
                }
            }
            raf.close();
            return 1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * A stored true means the file is currently XORed. When the flag is absent or false, the flag
     * is saved first and then the file is XORed, so a failed xorFile still leaves the flag set. An
     * already-flagged path returns 1 untouched.
     */
    public static int xorFileOnce(String path) {
        if (prefs == null)
            prefs = MainActivity.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(path, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(path, true);
            // apply saves in the background on API 9 and later; commit is the synchronous call for
            // older releases.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
                editor.apply();
            else
                editor.commit();
            return xorFile(path);
        }
        return 1;
    }

    public static int unxorFile(String path) {
        if (prefs == null)
            prefs = MainActivity.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default is true, so a path with no flag is treated as XORed and gets toggled as
        // well.
        boolean key = prefs.getBoolean(path, true);

        if (key) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(path, false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
                editor.apply();
            else
                editor.commit();
            return xorFile(path);
        }
        return 1;
    }

    public static void clearXorFlags() {
        if (prefs == null)
            prefs = MainActivity.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
            editor.apply();
        else
            editor.commit();
    }

    /**
     * Dropping the entry makes xorFileOnce treat the path as not XORed, while unxorFile treats it
     * as XORed.
     */
    public static void clearXorFlag(String path) {
        if (prefs == null)
            prefs = MainActivity.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(path);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
            editor.apply();
        else
            editor.commit();

    }

    public static void forgetXorFlag(String path) {
        if (prefs == null)
            prefs = MainActivity.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(path);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD)
            editor.apply();
        else
            editor.commit();
    }


    /**
     * Deletes depth-first, children before the directory. It returns false only for a path that is
     * missing or is not a directory, or on an exception; failed deletes of single entries still
     * give true.
     */
    public static boolean deleteRecursively(String dirPath) {
        try {
            File dir = new File(dirPath);
            if (!dir.exists() || !dir.isDirectory())
                return false;
            File[] files = dir.listFiles();
            if (files != null)
                for (int i = 0; i < files.length; ++i) {
                    File file = files[i];
                    if (file.isDirectory())
                        deleteRecursively(file.getAbsolutePath());
                    else
                        file.delete();
                }
            dir.delete();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reverses the four bytes, so 0x11223344 becomes 0x44332211. The parts never overlap, so
     * adding them equals OR-ing them, and >>> keeps the top byte from sign-extending.
     */
    public static int swapIntBytes(int i) {
        return (int) (((i & 0xff) << 24)
                + (((i & 0xff00) >> 8) << 16)
                + (((i & 0xff0000) >> 16) << 8)
                + ((i & 0xff000000) >>> 24));
    }

    /**
     * The byte cast sign-extends the low byte before the shift, and the short cast trims the
     * excess: 0x1280 becomes 0x8012, and 0x1234 becomes 0x3412.
     */
    public static short swapShortBytes(short s) {
        return (short) (((byte) (s & 0xff) << 8)
                + ((s & 0xff00) >> 8));
    }
}
