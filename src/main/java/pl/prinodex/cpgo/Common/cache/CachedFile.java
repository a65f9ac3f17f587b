/*
 * Stores one cache entry as a file that holds a header (UTF name, UTF url, int size, byte type)
 * followed by the payload. The whole file is AES-encrypted unless the entry was opened with mode
 * 4. The constructor reads only the header. readBytes and openInputStream read the header again
 * and then hand over the payload, while writeBytes and openOutputStream rewrite the header and the
 * payload. delete and addTotalSize keep the shared CacheSize.totalSize counter in step with the
 * bytes on disk.
 */
package pl.prinodex.cpgo.Common.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.prinodex.cpgo.Utils.FreeSpaceMonitor;

public class CachedFile
{
  static final String NAME="CachedFile";
  private static final boolean DEBUG = false;
  /**
   * CBC with PKCS5 padding rounds the ciphertext up to the next 16-byte multiple and adds a whole
   * block when the plaintext already fills blocks exactly: an 11-byte header plus 100 payload
   * bytes gives 112 bytes on disk, and 112 plaintext bytes give 128.
   */
  private final static String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
  private static byte[] KEY = new byte[16]; // key placeholder; the key is also used as the IV

  /**
   * Each instance builds its key and IV specs from KEY when it is constructed, and every encrypt
   * and decrypt path below uses this one pair.
   */
  private SecretKeySpec secretKey = new SecretKeySpec(KEY, "AES");
  private IvParameterSpec ivSpec = new IvParameterSpec(KEY);

  /**
   * Every read and write method picks between cipher-wrapped and plain streams from this flag, so
   * a file must be read with the same flag it was written with.
   */
  boolean encrypted = true;

  // Obiekt pliku
  File file;

  // Adres url pliku
  String url;

  // Rozmiar pliku
  int size;

  // Header fields stored in the file
  String name;
  byte type = 0;

  /**
   * Leaves file, name and url null, so code in this package must set file before any I/O and must
   * set name and url before a write, because writeUTF throws on a null string.
   */
  protected CachedFile()
  {
  }

  /**
   * Opens the file once just to fill name, url, size and type, and leaves the payload unread; a
   * missing file, a wrong cipher setup or a short header propagates as a Throwable.
   */
  protected CachedFile( File f, int mode ) throws Throwable {

    // mode 4 stores the file without encryption
    if (mode == 4)
        encrypted = false;

    file = f;

    DataInputStream dis;

    FileInputStream fis = new FileInputStream(file);

    if (encrypted) {
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

      CipherInputStream cis = new CipherInputStream(fis, cipher);
      dis = new DataInputStream(cis);
    } else {
      dis = new DataInputStream(fis);
    }

    // This order must match the write order in openOutputStream and writeBytes, or every later
    // field is misread.
    name = dis.readUTF();
    url = dis.readUTF();
    size = dis.readInt();

    type = dis.readByte();

    try {
      dis.close();
    } catch (Exception e2) {
    }
  }

  public String getUrl() {
    return url;
  }

  public int getSize() {
    return size;
  }

  /**
   * Returns the payload as an array of exactly size bytes, read after the header, or null on any
   * exception, on end of stream, or after 25 zero-length reads.
   */
  public byte[] readBytes() {
    InputStream is = null;
    try {
      is = new FileInputStream(file);
      DataInputStream dis = null;
      if (encrypted) {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

        CipherInputStream cis = new CipherInputStream(is, cipher);
        dis = new DataInputStream(cis);
      } else {
        dis = new DataInputStream(is);
      }

      // Read header: name, url, size and type
      name = dis.readUTF();
      url = dis.readUTF();
      size = dis.readInt();

      type = dis.readByte();

      byte[] bytes = new byte[size];

      // offset and readBytes move together: with size 10000 and reads of 4096, 4096 and 1808,
      // offset goes 4096, 8192, 10000 and the loop ends.
      int offset = 0;
      int readBytes = size;
      int retries = 25;
      while (readBytes > 0) {
        int read = dis.read(bytes, offset, readBytes);
        if (read > 0) {
          offset += read;
          readBytes -= read;
        } else if (read < 0)
          return null;
        else if (--retries <= 0) {
          return null;
        }
      }
      return bytes;
    } catch (Throwable e) {
      return null;
    } finally {
      if (is != null)
        try {
          is.close();
        } catch (Throwable e) {
        }
    }
  }

  /**
   * When encrypted, decrypts the whole file into memory first, so the returned stream no longer
   * touches the file; when plain, it wraps the open file stream, which the caller must close. In
   * both cases the header has already been consumed, so the stream starts at the payload; null is
   * returned on any failure.
   */
  public InputStream openInputStream() {
    try {
      FileInputStream fis = new FileInputStream(file);
      if (encrypted) {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);


        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        byte[] buf = new byte[4 * 1024];
        // getOutputSize for a full 4 KB buffer bounds what a single update call can emit, so dest
        // never overflows inside the loop.
        byte[] dest = new byte[cipher.getOutputSize(buf.length)];
        int read = 0;
        int memRead = 0;
        while ((read = fis.read(buf)) > 0) {
          // read data
          memRead = cipher.update(buf, 0, read, dest);
          bout.write(dest, 0, memRead); // output the result
        }

        // doFinal with no new input flushes the last buffered block and strips the PKCS5 padding.
        memRead = cipher.doFinal(buf, 0, 0, dest); // finish decryption
        bout.write(dest, 0, memRead);
        fis.close();

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bout.toByteArray()));
        bout.close();

        // Read header: name, url, size and type
        name = dis.readUTF();
        url = dis.readUTF();
        size = dis.readInt();

        type = dis.readByte();

        return dis;
      } else // non-encrypted
      {
        DataInputStream dis = new DataInputStream(fis);
        // Read header: name, url, size and type
        name = dis.readUTF();
        url = dis.readUTF();
        size = dis.readInt();
        type = dis.readByte();
        return dis;
      }
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Writes the header with size set to sz and returns the open stream for the payload. The caller
   * must write the sz bytes and then close the stream, since closing is what emits the final
   * cipher block. Returns null if reserving space, opening the file or the cipher setup fails.
   */
  public OutputStream openOutputStream(int sz) {
    FileOutputStream fos = null;
    try {
      size = sz;
      FreeSpaceMonitor.getInstance().reserveSpace(sz);
      fos = new FileOutputStream(file);
      DataOutputStream dos = null;

      if (encrypted) {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        dos = new DataOutputStream(cos);
      } else
        dos = new DataOutputStream(fos);

      // Write header: name, url, size and type
      dos.writeUTF(name);

      dos.writeUTF(url);
      dos.writeInt(size);

      dos.writeByte(type);
      return dos;

    } catch (Throwable e) {
      if (fos != null)
        try {
          fos.close();
        } catch (Throwable ee) {
        }
      return null;
    }
  }

  /**
   * Rewrites the whole file as header plus data[offset .. offset+size) in one call, and returns
   * false on any exception.
   */
  public boolean writeBytes(byte[] data, int offset, int size) {
    FileOutputStream fos = null;
    try {
      this.size = size;
      FreeSpaceMonitor.getInstance().reserveSpace(size);
      fos = new FileOutputStream(file);
      DataOutputStream dos = null;

      if (encrypted) {
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

        CipherOutputStream cos = new CipherOutputStream(fos, cipher);
        dos = new DataOutputStream(cos);
      } else
        dos = new DataOutputStream(fos);

      // Write header: name, url, size and type
      dos.writeUTF(name);

      dos.writeUTF(url);
      dos.writeInt(size);

      dos.writeByte(type);
      dos.write(data, offset, size);
      dos.close(); //cannot be safely skipped, or cipher data will be incomplete
      return true;
    } catch (Throwable e) {
      return false;
    } finally {
      if (fos != null)
        try {
          fos.close();
        } catch (Throwable e) {
        }
    }
  }

  /**
   * Deletes the file and, only when that succeeds, subtracts its length from CacheSize.totalSize;
   * it returns false for an entry that was already deleted.
   */
  public boolean delete() {

    if (file == null)
      return false;

    // The length is taken before deletion, because a deleted file reports a length of 0.
    long length = file.length();
    if (file.delete()) {
      CacheSize.totalSize -= length;

      //Nullize properties to ensure no operation can be performed on deleted file externally
      file = null;
      url = null;
      name = null;
      size = 0;
      type = 0;
      return true;
    }
    return false;
  }

  /**
   * Adds to the shared counter with no check on the sign, and always returns true.
   */
  boolean addTotalSize(long size) {
    CacheSize.totalSize += size;

    return true;
  }
}
