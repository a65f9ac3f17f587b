/*
 * Abstract Provider storing a context, credentials, host, path and version for subclasses, like
 * BaseProvider but without timeout or user agent, and implementing no Provider methods.
 */
package pl.prinodex.ads.provider;

import android.content.Context;

public abstract class SimpleProvider implements Provider {
    protected Context context;
    protected String key;
    protected String secret;
    protected String host;
    protected String path;
    protected String version;
    public SimpleProvider(Context context, String key, String secret, String host, String path, String version) {
        this.context = context;
        this.key = key;
        this.secret = secret;
        this.host = host;
        this.path = path;
        this.version = version;
    }
}
