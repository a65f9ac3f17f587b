/*
 * Holds a license URL, an encoded key reference and the key bytes; the bytes start unset and are
 * filled later through setKey.
 */
package pl.prinodex.downloader;

/**
 * Represents a content key
 */

public class ContentKey
{
    private String licenseUrl;
    private String encodedKey;
    /**
     * DownloadItem.getKeyBytes fills this on first use from the file named by the encoded key,
     * then reuses it.
     */
    private byte[] key;

    public ContentKey(String licenseUrl)
    {
        this.licenseUrl = licenseUrl;
    }

    public void setEncodedKey(String encodedKey)
    {
        this.encodedKey = encodedKey;
    }

    public String getLicenseUrl()
    {
        return licenseUrl;
    }

    public String getEncodedKey()
    {
        return encodedKey;
    }

    public void setKey(byte[] key)
    {
        this.key = key;
    }

    public byte[] getKey()
    {
        return key;
    }

}
