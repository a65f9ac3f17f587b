/*
 * Builds request sources and session parameter objects from untyped argument arrays, choosing what
 * to build by argument count and runtime types. createRequest yields the Source values that
 * HandlerFactory later maps to parsers, and createSession delegates to SessionUtils or
 * DrmRequestFactory. Unmatched shapes return null rather than throwing, but in createSession a
 * matched count with wrongly typed elements fails on the casts.
 */
package pl.prinodex.licensefetcher;

import java.util.UUID;

import pl.prinodex.ads.breaks.ResourceInfo;
import pl.prinodex.ads.provider.Source;
import pl.prinodex.dash.KeyRequest;
import pl.prinodex.gmapi.ApiProvider;
import pl.prinodex.n.drm.DrmRequestFactory;
import pl.prinodex.session.Params;
import pl.prinodex.session.SessionUtils;
import pl.prinodex.player.android.DrmRequestSource;

public class ModelFactory implements ApiProvider {

    @Override
    public Source createRequest(Object... params) {
        Source s = null;

        if (params != null) {
            // A single ResourceInfo becomes a DRM request source; a single argument of any other
            // type leaves the result null.
            if (params.length == 1) {
                if (params[0] instanceof ResourceInfo) {
                    ResourceInfo info = (ResourceInfo) params[0];
                    DrmRequestSource drm = new DrmRequestSource(info);
                    s = drm;
                }
            } else if (params.length == 2) {

                // Two nulls build an empty key request; otherwise both a UUID and a byte array are
                // needed, so one null and one value, or other types, return null.
                if (params[0] == null && params[1] == null) {
                    KeyRequest key = new KeyRequest(null, null);
                    s = key;
                } else if (params[0] instanceof UUID && params[1] instanceof byte[]) {
                    UUID uuid = (UUID) params[0];
                    byte[] data = (byte[]) params[1];
                    KeyRequest key = new KeyRequest(uuid, data);
                    s = key;
                }
            }
        }

        return s;
    }

    // the number of arguments selects which kind of session is built
    @Override
    public Params createSession(Object... params) {
        Params p = null;

        if (params != null) {
            // Each cast must match exactly: a null Integer slot throws NullPointerException when
            // unboxed, and a wrongly typed slot throws ClassCastException.
            if (params.length == 10) {
                p = SessionUtils.createSession((String) params[0], (Integer) params[1], (String) params[2],
                        (String) params[3], (Integer) params[4], (String) params[5], (String) params[6],
                        (String)params[7],(String)params[8], (Integer)params[9]);
            } else if (params.length == 11) {
                p = DrmRequestFactory.buildRequest((String) params[0], (String) params[1], (Integer) params[2],
                        (String) params[3], (Integer) params[4], (String) params[5], (String) params[6],
                        (Integer)params[7],(String)params[8], (String)params[9],(String)params[10]);
            } else if (params.length == 12) {
                // Slot 3 tells the two twelve-argument forms apart: a String session key means a
                // session with key and source ids, while anything else is read as an Integer for a
                // check-only DRM request.
                if (params[3] != null && params[3] instanceof String)
                    p = SessionUtils.createSessionWithIds((String) params[0], (Integer) params[1], (String) params[2],
                            (String) params[3], (Integer) params[4], (String) params[5], (String) params[6],
                            (String)params[7],(String)params[8], (Integer)params[9], (String)params[10],(String)params[11]);
                else
                    p = DrmRequestFactory.buildCheckOnlyRequest((String) params[0], (Integer) params[1], (String) params[2],
                            (Integer) params[3], (String) params[4], (Integer) params[5], (String) params[6],
                            (String)params[7],(Integer)params[8], (String)params[9],(byte[])params[10],(String)params[11]);
            }
        }

        return p;
    }
}
