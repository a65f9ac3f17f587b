/*
 * An empty request type that inherits all its behaviour from Params.
 */
package pl.prinodex.n.api;

import pl.prinodex.session.Params;

public class ApiRequest extends Params {

    public ApiRequest() {

    }
}
