package pl.prinodex.cpgo.Utils.Errors;

import com.thetransactioncompany.jsonrpc2.client.RawResponseInspector;

/**
 * Reads the status code of each raw response it inspects, and does nothing with it.
 */
public class ErrorLogSink implements RawResponseInspector {

    @Override
    public void inspect(com.thetransactioncompany.jsonrpc2.client.RawResponse response) {
        response.getStatusCode();
    }
}
