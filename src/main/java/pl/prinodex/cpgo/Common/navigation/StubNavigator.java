/*
 * Receives registration links from the parser, either a packet type, number and email or an error
 * type. Both methods have empty bodies.
 */
package pl.prinodex.cpgo.Common.navigation;

public class StubNavigator {

    private static final String PLUS_BRAND = "plus";

    private static final String IPLA_BRAND = "ipla";

    protected static void openPacket(String packtype, String cpid, String email) {
    }

    protected static void showError(DeepLinkParser.ErrorType errorType) {
    }
}
