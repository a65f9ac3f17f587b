// Stand-in replacing the product's JSON-RPC backend, for tests and local runs (not product code):
// the error a method answers with, {code, message, data:{code, type, message, userMessage,
// messageId}} as MediaParser.parseErrorData reads it.
package backend;

import com.google.gson.JsonObject;

/**
 * JSON-RPC codes, and the backend codes the app tests for (AuthClient.login, LoginFragment): 13401
 * bad credentials or session, 13403 forbidden (data.code 12016 access blocked), 13431 rules to
 * accept, 13432 device limit. 13404 (unknown id) is this server's own.
 */
final class RpcError extends Exception {
    static final int PARSE = -32700, INVALID_REQUEST = -32600, METHOD_NOT_FOUND = -32601, INVALID_PARAMS = -32602, INTERNAL = -32603;
    static final int UNAUTHORIZED = 13401, FORBIDDEN = 13403, NOT_FOUND = 13404, RULES_TO_ACCEPT = 13431, DEVICE_LIMIT = 13432;
    private static final long serialVersionUID = 1L;

    final int code;
    final String type;
    final int dataCode;

    RpcError(int code, String message, String type, int dataCode) {
        super(message);
        this.code = code;
        this.type = type;
        this.dataCode = dataCode;
    }

    RpcError(int code, String message, String type) {
        this(code, message, type, 0);
    }

    static RpcError badParams(String what) {
        return new RpcError(INVALID_PARAMS, "Invalid params: " + what, "InvalidParams");
    }

    static RpcError notFound(String what) {
        return new RpcError(NOT_FOUND, what + " not found", "NotFound");
    }

    JsonObject toJson(String messageId) {
        return Json.obj("code", code, "message", getMessage(), "data", Json.obj("code", dataCode == 0 ? null : dataCode, "type", type,
                "message", getMessage(), "userMessage", getMessage(), "messageId", messageId));
    }
}
