// Stand-in replacing the product's JSON-RPC backend, for tests and local runs (not product code):
// the JSON-RPC error a method of the stand-in server answers with.
package backend;

import com.google.gson.JsonObject;

/**
 * A JSON-RPC 2.0 error. The reply is {code, message, data:{code, type, message, userMessage,
 * messageId}}, the shape MediaParser.parseErrorData reads. Codes: the JSON-RPC ones (-32700 ..
 * -32603), and the backend's 13xxx codes the app tests for (AuthClient.login, LoginFragment):
 * 13401 bad credentials or session, 13403 forbidden (data.code 12016 = access blocked), 13431 rules
 * to accept, 13432 device limit; 13404 is this server's "unknown id".
 */
final class RpcError extends Exception {
    static final int PARSE = -32700;
    static final int INVALID_REQUEST = -32600;
    static final int METHOD_NOT_FOUND = -32601;
    static final int INVALID_PARAMS = -32602;
    static final int INTERNAL = -32603;
    static final int UNAUTHORIZED = 13401;
    static final int FORBIDDEN = 13403;
    static final int NOT_FOUND = 13404;
    static final int RULES_TO_ACCEPT = 13431;
    static final int DEVICE_LIMIT = 13432;
    static final int ACCESS_BLOCKED = 12016;

    final int code;
    final String type;
    final int dataCode;

    RpcError(int code, String message, String type) {
        this(code, message, type, 0);
    }

    RpcError(int code, String message, String type, int dataCode) {
        super(message);
        this.code = code;
        this.type = type;
        this.dataCode = dataCode;
    }

    static RpcError badParams(String what) {
        return new RpcError(INVALID_PARAMS, "Invalid params: " + what, "InvalidParams");
    }

    static RpcError notFound(String what) {
        return new RpcError(NOT_FOUND, what + " not found", "NotFound");
    }

    JsonObject toJson(String messageId) {
        JsonObject data = Json.obj("code", dataCode == 0 ? null : dataCode, "type", type,
                "message", getMessage(), "userMessage", getMessage(), "messageId", messageId);
        return Json.obj("code", code, "message", getMessage(), "data", data);
    }
}
