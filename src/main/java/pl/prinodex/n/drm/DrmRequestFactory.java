/*
 * Builds DRM license request parameters and reads response streams into text. Both public builders
 * start from buildBaseRequest, which adds a field only when its value is set. buildRequest then
 * adds dtype and token, and buildCheckOnlyRequest adds the check-only flag, key id and raw object
 * bytes. For the base fields, a string is unset when it is null and an int when it is negative, so
 * callers pass -1 to leave a numeric field out. readStream does not depend on the builders and
 * turns any input stream into a String.
 */
package pl.prinodex.n.drm;

import pl.prinodex.session.Params;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DrmRequestFactory {

    public static final String BASE_URL = "http://drm-license.example/drm/wlicense/";

    public static final String CPID_PARAM = "cpid";
    public static final String ID_PARAM = "id";
    public static final String LOGIN_PARAM = "login";
    public static final String DOWNLOAD_PARAM = "download";
    public static final String QUALITY_PARAM = "quality";
    public static final String CHECK_ONLY_PARAM = "check_only";


    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE_ALT = 1;
    public static final int MODE_ZERO_ALT = 0;
    public static final int MODE_ONE_EXTRA = 1;

    private static final String PASSWD_MD5_PARAM = "passwdmd5";
    private static final String CLIENT_ID_PARAM = "client_id";
    private static final String CLTYPE_PARAM = "cltype";
    private static final String OUTFORMAT_PARAM = "outformat";
    private static final String DTYPE_PARAM = "dtype";
    private static final String TOKEN_PARAM = "token";
    private static final String KEYID_PARAM = "keyid";
    private static final String OBJECT_PARAM = "object";


    /**
     * Strings are added when non-null and ints when zero or more; e.g. id 42, cpid 7, outFormat -1
     * and everything else unset gives a request holding only id and cpid.
     */
    private static Params buildBaseRequest(
            String login, String passwordMd5, String id, int cpid,
            String clientId, String clientType,
            int outFormat, int download, String quality) {
        Params request = new DrmRequest();
        if (login != null) {
            request.put(LOGIN_PARAM, login);
        }
        if (passwordMd5 != null) {
            request.put(PASSWD_MD5_PARAM, passwordMd5);
        }
        if (id != null) {
            request.put(ID_PARAM, id);
        }
        if (cpid >= 0) {
            request.put(CPID_PARAM, Integer.valueOf(cpid));
        }
        if (clientId != null) {
            request.put(CLIENT_ID_PARAM, clientId);
        }
        if (clientType != null) {
            request.put(CLTYPE_PARAM, clientType);
        }

        if (outFormat >= 0) {
            request.put(OUTFORMAT_PARAM, Integer.valueOf(outFormat));
        }
        if (download >= 0) {
            request.put(DOWNLOAD_PARAM, Integer.valueOf(download));
        }
        if (quality != null) {
            request.put(QUALITY_PARAM, quality);
        }

        return request;
    }


    /**
     * dtype and token are added after the base fields and follow the same rule, where null means
     * absent.
     */
    public static Params buildRequest(
            String dtype, String id, int cpid,
            String clientId, int outFormat,
            String token, String clientType,
            int download,
            String login, String passwordMd5,
            String quality) {

        Params request = buildBaseRequest(login, passwordMd5, id, cpid, clientId, clientType, outFormat, download, quality);
        if (dtype != null) {
            request.put(DTYPE_PARAM, dtype);
        }
        if (token != null) {
            request.put(TOKEN_PARAM, token);
        }

        return request;
    }


    public static Params buildCheckOnlyRequest(
            String id, int cpid, String clientId, int outFormat,
            String clientType,
            int download,
            String login, String passwordMd5,
            int checkOnly,
            String keyid, byte[] object,
            String quality
    ) {
        Params request = buildBaseRequest(login, passwordMd5, id, cpid, clientId, clientType, outFormat, download, quality);
        // check_only is sent every time, whatever its value, unlike the base ints.
        request.put(CHECK_ONLY_PARAM, Integer.valueOf(checkOnly));
        if (keyid != null) {
            request.put(KEYID_PARAM, keyid);
        }
        if (object != null) {
            // The bytes are stored raw; UriQueryFetcher turns byte[] values into URL-safe Base64
            // when it builds a query.
            request.put(OBJECT_PARAM, object);
        }
        return request;
    }

    /**
     * Copies in 4 KB chunks until read reports end of stream. An IOException or OutOfMemoryError
     * stops reading and returns whatever was collected, so the result is never null but may be
     * partial or empty. The stream is closed only after a complete read, and the bytes become text
     * in the platform default charset.
     */
    public static String readStream(InputStream stream) {
        String result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        try {
            while ((count = stream.read(buffer)) > 0) {
                baos.write(buffer, 0, count);
            }
            stream.close();
        } catch (IOException e) {
        } catch (OutOfMemoryError e) {
        }
        result = baos.toString();
        return result;
    }
}
