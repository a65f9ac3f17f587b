/*
 * Builds a one-line diagnostic string for a media URL request by resolving the URL's host through
 * SafeExecutor and appending selected response headers. Failures are swallowed. "CheckGetMediaUrl
 * ERROR" is returned only if something after host resolution throws.
 */
package pl.prinodex.cpgo.Utils;

import android.net.Uri;

import java.net.InetAddress;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ProblemDiagnosisTools {

    private static final String LOG_TAG = "ProblemDiagnosisTools";

    private static final boolean DIAGNOSTICS_ENABLED = false;

    public static void init() {
    }

    public static String describeMediaUrlCheck(String url, HttpResponse response) {
        String result = "CheckGetMediaUrl ERROR";
        Uri uri = null;
        // Kept when host resolution fails, for example for a null or unparsable URL, so the result
        // still starts with this text.
        String resultIp = "IP and HOST is null";
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
        }
        try {
            try {
                // try resolve host
                SafeExecutor se = new SafeExecutor();
                se.setRetryCount(0);
                se.setTimeoutMillis(3);
                // Resolution goes through SafeExecutor.executeStatic with the retry count and
                // timeout set above, and the value of its result is cast to InetAddress.
                InetAddress ia = (InetAddress) se.executeStatic(InetAddress.class,"getByName",new Object[]{uri.getHost()}).value;
                resultIp = "IP: "+ia.getHostAddress()+", HOST: "+ia.getHostName();
            } catch (Exception e) {
            }
            // try resolve headers
            if(response!=null) {
                StringBuilder sb = new StringBuilder();
                // Each X-IP, X-Whoami and X-ts header is written as "name: value, ". X-uuid
                // entries get no trailing separator, which is why they come last.
                for (Header h : response.getHeaders("X-IP")) {
                    if (h != null) {
                        sb.append(h.getName());
                        sb.append(": ");
                        sb.append(h.getValue());
                        sb.append(", ");
                    }
                }
                for (Header h : response.getHeaders("X-Whoami")) {
                    if (h != null) {
                        sb.append(h.getName());
                        sb.append(": ");
                        sb.append(h.getValue());
                        sb.append(", ");
                    }
                }
                for (Header h : response.getHeaders("X-ts")) {
                    if (h != null) {
                        sb.append(h.getName());
                        sb.append(": ");
                        sb.append(h.getValue());
                        sb.append(", ");
                    }
                }
                for (Header h : response.getHeaders("X-uuid")) {
                    if (h != null) {
                        sb.append(h.getName());
                        sb.append(": ");
                        sb.append(h.getValue());
                    }
                }

                // With no resolvable host and no matching headers, this yields "IP and HOST is
                // null, HEADERS: ".
                result = resultIp + ", HEADERS: " + sb.toString();
            } else {
                result = resultIp + ", RESPONSE is null";
            }
        } catch (Throwable t) {
        }

        return result;
    }
}
