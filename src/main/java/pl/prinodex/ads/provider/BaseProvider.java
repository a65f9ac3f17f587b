/*
 * Abstract Provider that stores a context, credentials, host, path, timeout, user agent and
 * version for subclasses to read; it implements none of the Provider methods itself.
 */
package pl.prinodex.ads.provider;

import android.content.Context;

public abstract class BaseProvider implements Provider {
    protected Context context;
    protected String key;
    protected String secret;
    protected String host;
    protected String path;
    protected int timeout;
    protected String userAgent;
    protected String version;
    public BaseProvider(Context context, String key, String secret, String host, String path, int timeout, String userAgent, String version) {
        this.context = context;
        this.key = key;
        this.secret = secret;
        this.host = host;
        this.path = path;
        this.timeout = timeout;
        this.userAgent = userAgent;
        this.version = version;
    }
}
