/*
 * Builds request Params from a positional argument list. The number of arguments picks the
 * builder: ten go to SessionUtils.createSession and eleven to DrmRequestFactory.buildRequest. Each
 * position is cast to a fixed type, so a wrong type throws ClassCastException.
 */
package pl.prinodex.license2;

import pl.prinodex.ads.provider.Source;
import pl.prinodex.gmapi.ApiProvider;
import pl.prinodex.n.drm.DrmRequestFactory;
import pl.prinodex.session.Params;
import pl.prinodex.session.SessionUtils;

public class RequestFactory implements ApiProvider {

    @Override
    public Params createSession(Object... source) {
        Params params = null;
        // A null array or any other length returns null.
        if(source != null) {
            if(source.length == 10) {
                params = SessionUtils.createSession(((String) source[0]), ((Integer) source[1]), ((String) source[2]),
                        ((String) source[3]), ((Integer) source[4]), ((String) source[5]), ((String) source[6]),
                        ((String) source[7]), ((String) source[8]), ((Integer) source[9]));
            } else if(source.length == 11) {
                params = DrmRequestFactory.buildRequest(((String) source[0]), ((String) source[1]), ((Integer) source[2]), ((String) source[3]),
                        ((Integer) source[4]), ((String) source[5]), ((String) source[6]), ((Integer) source[7]), ((String) source[8]),
                        ((String) source[9]), ((String) source[10]));
            }
        }
        return params;
    }

    @Override
    public Source createRequest(Object... params) {
        // Always returns null.
        return null;
    }
}
