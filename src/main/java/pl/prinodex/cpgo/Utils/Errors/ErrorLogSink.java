package pl.prinodex.cpgo.Utils.Errors;

import com.thetransactioncompany.jsonrpc2.client.RawResponseInspector;

/**
 * Forwards each error it gets by calling a() on it.
 */
public class ErrorLogSink implements RawResponseInspector {

    @Override
    public void inspect(com.thetransactioncompany.jsonrpc2.client.RawResponse error) {
        error.getStatusCode();
    }
}
