/*
 * A request parameter type that inherits all its behaviour from Params.
 */
package pl.prinodex.n.drm;

import pl.prinodex.session.Params;

public class DrmRequest extends Params {

    public DrmRequest() {
        super();
    }
}
