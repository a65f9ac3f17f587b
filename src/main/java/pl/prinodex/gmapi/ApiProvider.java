package pl.prinodex.gmapi;

import pl.prinodex.ads.provider.Source;
import pl.prinodex.session.Params;

/**
 * Factory for request sources and session parameters; arguments are untyped and each
 * implementation decides how to read them.
 */
public interface ApiProvider {
    /**
     * Returns a {@link Source} built from the given arguments.
     */
    Source createRequest(Object... args);

    /**
     * Returns a {@link Params} built from the given arguments.
     */
    Params createSession(Object... args);
}
