/*
 * Wraps a remote payments JSON-RPC 2.0 API. Each public method packs its arguments into a nested
 * parameter map and adds session auth data and common message headers. It then sends one request
 * to an endpoint URL read from ConfigurationCache and turns the reply into domain objects. Every
 * method ends the same three ways: a result is parsed and returned; a JSON-RPC error is parsed
 * into ErrorData and rethrown as an RpcException carrying the server code, message id and
 * request/response text; and a reply with neither becomes an EMPTY_RESPONSE RpcException. URL and
 * transport failures are also mapped to per-method ApiErrorCode values, and one lazily created
 * instance is shared through getInstance.
 */
package pl.prinodex.cpgo.Session.Management;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.Media.AccessProduct;
import pl.prinodex.cpgo.Media.ErrorData;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.CPWallet;
import pl.prinodex.cpgo.Media.Payments.CPWalletsOptionData;
import pl.prinodex.cpgo.Media.Payments.Offer;
import pl.prinodex.cpgo.Media.Payments.PaymentOption;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.Media.Payments.Purchase;
import pl.prinodex.cpgo.Media.Result;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver.ApiErrorCode;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.parser.MediaParser;
import pl.prinodex.cpgo.parser.PaymentJsonMapper;
import pl.prinodex.cpgo.api.parser.payments.ProductJsonParser;
import pl.prinodex.cpgo.api.parser.payments.PurchaseJsonParser;

/**
 * Builds requests with buildSessionTokenParams, buildCommonHeaders, createConnection,
 * generateNonce and logRpcTraffic, and logs under logTag. These are inherited, since none of them
 * is declared in this class.
 */
public class PaymentsClient extends BaseRpcService {
	/**
	 * Each key becomes a JSON member name inside the params object. Renaming a value changes the
	 * request format the server receives.
	 */
	private static final String OFFER_KEY = "offer";
	private static final String OPTION_KEY = "option";
	private static final String ORDER_ID_KEY = "orderId";

	/**
	 * ID_KEY, MESSAGE_ID_KEY and AUTH_ID_KEY all hold "id", and the TYPE keys all hold "type". So
	 * message.get(ID_KEY) and message.get(MESSAGE_ID_KEY) below read the same header entry.
	 */
	private static final String ID_KEY = "id";
	private static final String TYPE_KEY = "type";
	private static final String SUB_TYPE_KEY = "subType";
	private static final String MESSAGE_ID_KEY = "id";
	private static final String MESSAGE_TYPE_KEY = "type";
	private static final String AUTH_ID_KEY = "id";
	private static final String AUTH_TYPE_KEY = "type";
	private static final String PRICE_KEY = "price";
	private static final String WALLET_KEY = "cpWallet";
	private static final String CONTRACT_ID_KEY = "contractId";
	private static final String DEFAULT_KEY = "default";
	/**
	 * These top-level flags are sent only by fetchAcquiredProducts. activeOnly is always present,
	 * while the two date bounds appear only when non-null.
	 */
	private static final String ACTIVE_ONLY_KEY = "activeOnly";
	private static final String ACTIVE_FROM_KEY = "activeFrom";
	private static final String ACTIVE_TO_KEY = "activeTo";

	/**
	 * Redirect targets passed straight through by fetchOptionData. No check is made, so a null
	 * argument is put into the map as a null value.
	 */
	private static final String SUCCESS_URL_KEY = "successUrl";
	private static final String ERROR_URL_KEY = "errorUrl";

	/**
	 * Each call passes PAYMENTS_SERVICE plus its own method name to buildSessionTokenParams and
	 * uses the same name as the JSON-RPC method. The auth data is therefore built for exactly the
	 * method being invoked.
	 */
	private static final String PAYMENTS_SERVICE = "payments";
	private static final String GET_MULTIPLE_PRODUCTS_METHOD = "getMultipleProducts";
	private static final String GET_VAS_PRODUCTS_METHOD = "getVasProducts";
	private static final String GET_ACQUIRED_PRODUCTS_METHOD = "getAcquiredProducts";
	private static final String GET_PRODUCT_METHOD = "getProduct";
	private static final String GET_ORDER_ID_METHOD  = "getOrderId";
	private static final String GET_CP_WALLETS_OPTION_DATA_METHOD = "getCpWalletsOptionData";
	private static final String GET_OPTION_DATA_METHOD = "getOptionData";
	private static final String BUY_METHOD  = "buy";
	private static final String GET_ORDER_STATUS_METHOD = "getOrderStatus";
	private static final String CHECK_PRODUCT_ACCESS_METHOD = "checkProductAccess";
	private static final String CHECK_PRODUCTS_ACCESS_METHOD = "checkProductsAccess";
	/**
	 * PRODUCT_KEY carries a single product object. PRODUCTS_KEY carries the array built by
	 * checkProductsAccess.
	 */
	private static final String PRODUCT_KEY = "product";
	private static final String PRODUCTS_KEY = "products";

	/**
	 * Returns the shared client. The holder class is initialized by the JVM on the first call
	 * here, not when PaymentsClient itself loads.
	 */
	public static PaymentsClient getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Class initialization runs once and is synchronized by the JVM, so concurrent first calls to
	 * getInstance all receive the same instance without explicit locking.
	 */
	private static class SingletonHolder {
		private static final PaymentsClient INSTANCE = new PaymentsClient();
	}

	/**
	 * Private so the holder is the only way to create an instance.
	 */
	private PaymentsClient() {
		super();
	    // logTag is the runtime class's simple name, "PaymentsClient", and prefixes every AppLog
	    // line written by the methods below.
	    logTag = this.getClass().getSimpleName();
	}

	/**
	 * Fetches a product list, optionally filtered by subType. On success it returns the list
	 * parsed by ProductJsonParser. It throws RpcException for server errors, empty replies, a bad
	 * endpoint URL, session errors and other IOExceptions.
	 */
	public List<Product> fetchMultipleProducts(String subType) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();

			// With a null subType the key is left out entirely rather than sent as null. The
			// filter here sits at the top level of params, unlike fetchVasProducts, which nests it
			// inside a product object.
			if (subType != null) {
				params.put(SUB_TYPE_KEY, subType );
			}

			// Auth data is built per call and per method, so it reflects the session state at the
			// moment of the request.
			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_MULTIPLE_PRODUCTS_METHOD);
			params.put("authData", authMap);

			// The message id is read before the map is sent so it can be attached to the
			// RpcException if the server answers with an error.
			Map<String, String> message = buildCommonHeaders();
			String MessageId = message.get(MESSAGE_ID_KEY);
			params.put("message", message);
			// The endpoint is read from ConfigurationCache on every call, so a configuration
			// change takes effect on the next request. A string that is not a valid URL ends in
			// the MALFORMED_URL code.
			String uriStr = ConfigurationCache.getInstance().getSupportPrivacy();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			// generateNonce supplies the JSON-RPC request id; the params map is sent as the
			// named-parameter object.
			JSONRPC2Request request = new JSONRPC2Request(GET_MULTIPLE_PRODUCTS_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			// Traffic is logged before the response is inspected, so failed calls are recorded
			// along with successful ones.
			logRpcTraffic(request, response, uriStr);

			// The response.getResult() branch is checked first. If both response.getResult() and response.getError() are
			// null, or response is null, EMPTY_RESPONSE is thrown.
			if (response != null && response.getResult() != null) {
				// The result object is turned back into its JSON text and parsed, so the parser
				// works from the raw string form.
				List<Product> products = ProductJsonParser.parseProducts(response.getResult().toString());
				return products;
			} else if (response != null && response.getError() != null) {
				// The error object's JSON text is parsed into ErrorData. Its code and message go
				// into both the log line and the exception.
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getMultipleProducts error: " + response.getError().getCode() + ' ' + dErr.getMessage() );
				// The detailed RpcException form carries the local ApiErrorCode, the server's own
				// error code, the message id, the method name, the full request text, the raw
				// error text, the server message and a fresh Exception. The fresh Exception
				// records the stack at this throw.
				throw new RpcException(ApiErrorCode.GET_MULTIPLE_PRODUCTS_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getMultipleProducts", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			}
			else {
				// The short RpcException form has no server data, so only the code, method name
				// and a fixed description are available to the caller.
				throw new RpcException(ApiErrorCode.GET_MULTIPLE_PRODUCTS_EMPTY_RESPONSE,"getMultipleProducts", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			// MalformedURLException is a subclass of IOException, so this catch must come before
			// the IOException one. Otherwise the compiler rejects it as unreachable.
			throw new RpcException(ApiErrorCode.GET_MULTIPLE_PRODUCTS_MALFORMED_URL,"getMultipleProducts", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_MULTIPLE_PRODUCTS_JSONRPC2_ERROR,"getMultipleProducts",e.getMessage(),e);
		} catch (IOException e) {
			// Any other IOException from the try body becomes UNKNOWN_EXCEPTION. Runtime
			// exceptions are not caught and leave this method unwrapped.
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_MULTIPLE_PRODUCTS_UNKNOWN_EXCEPTION,"getMultipleProducts", e.getMessage(), e);
		}
	}

	/**
	 * Fetches value-added products and returns the list parsed by ProductJsonParser. Its failures
	 * map to the GET_VAS_PRODUCTS codes the same way fetchMultipleProducts maps its own.
	 */
	public List<Product> fetchVasProducts(String subType) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> prmsProduct = new HashMap<String, Object>();

			// The product object is added only when subType is given. A null subType sends no
			// product key at all, rather than an empty object.
			if (subType != null) {
				prmsProduct.put(SUB_TYPE_KEY, subType );
				params.put(PRODUCT_KEY, prmsProduct);
			}

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_VAS_PRODUCTS_METHOD);
			params.put("authData", authMap);

			Map<String, String> message = buildCommonHeaders();
			String MessageId = message.get(MESSAGE_ID_KEY);
			params.put("message", message);
			// Uses a different ConfigurationCache entry from fetchMultipleProducts, so the two
			// calls can go to different endpoints.
			String uriStr = ConfigurationCache.getInstance().getSupportPhone();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(GET_VAS_PRODUCTS_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				List<Product> vasProducts = ProductJsonParser.parseProducts(response.getResult().toString());
				return vasProducts;
			}
			else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getVasProducts error: " + response.getError().getCode() + ' ' + dErr.getMessage() );
				throw new RpcException(ApiErrorCode.GET_VAS_PRODUCTS_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getVasProducts", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			}
			else {
				throw new RpcException(ApiErrorCode.GET_VAS_PRODUCTS_EMPTY_RESPONSE,"getVasProducts", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.GET_VAS_PRODUCTS_MALFORMED_URL,"getVasProducts", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_VAS_PRODUCTS_JSONRPC2_ERROR,"getVasProducts",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_VAS_PRODUCTS_UNKNOWN_EXCEPTION,"getVasProducts", e.getMessage(), e);
		}
	}

	/**
	 * Lists purchases, optionally narrowed to one product and a date range. It returns what
	 * PurchaseJsonParser produces. Unlike the other methods, it wraps every exception type, not
	 * just IOException, in an RpcException.
	 */
	public List<Purchase> fetchAcquiredProducts(MDProduct product, boolean activeOnly, Date activeFrom, Date activeTo) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> prmsProduct = new HashMap<String, Object>();

			// Only non-null fields are copied. A non-null product whose subType, id and type are
			// all null still sends an empty product object, while a null product sends no product
			// key.
			if (product != null) {
				if (product.getSubType() != null) {
					prmsProduct.put(SUB_TYPE_KEY, product.getSubType());
				}
				if (product.getId() != null) {
					prmsProduct.put(ID_KEY, product.getId());
				}
				if (product.getType() != null) {
					prmsProduct.put(TYPE_KEY, product.getType());
				}
				params.put(PRODUCT_KEY, prmsProduct);
			}
			// The boolean is autoboxed and always sent, so false explicitly asks for inactive
			// purchases too rather than leaving the choice to the server.
			params.put(ACTIVE_ONLY_KEY, activeOnly);

			if (activeFrom != null) {
				// Dates are sent as strings in the given pattern: date and time to the second, a
				// literal T between them and a numeric zone offset. The server receives text, not
				// a date object.
				params.put(ACTIVE_FROM_KEY, DateUtils.formatDateSafe(activeFrom, "yyyy-MM-dd'T'HH:mm:ssZ"));
			}
			if (activeTo != null) {
				params.put(ACTIVE_TO_KEY, DateUtils.formatDateSafe(activeTo, "yyyy-MM-dd'T'HH:mm:ssZ"));
			}

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_ACQUIRED_PRODUCTS_METHOD);
			params.put("authData", authMap);

			Map<String, String> message = buildCommonHeaders();
			// Reads the same "id" header entry as MESSAGE_ID_KEY would.
			String MessageId = message.get(ID_KEY);
			params.put("message", message);
			String uriStr = ConfigurationCache.getInstance().getSupportWebsite();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(GET_ACQUIRED_PRODUCTS_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				List<Purchase> purchases = PurchaseJsonParser.parsePurchases(response.getResult().toString());
				return purchases;
			}
			else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getAcquiredProducts error: " + response.getError().getCode() + ' ' + dErr.getMessage() );
				throw new RpcException(ApiErrorCode.GET_ACQUIRED_PRODUCTS_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getAcquiredProducts", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			}
			else {
				throw new RpcException(ApiErrorCode.GET_ACQUIRED_PRODUCTS_EMPTY_RESPONSE,"getAcquiredProducts", "RESPONSE_IS_NULL", new Exception());
			}
		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.GET_ACQUIRED_PRODUCTS_MALFORMED_URL,"getAcquiredProducts", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_ACQUIRED_PRODUCTS_JSONRPC2_ERROR,"getAcquiredProducts",e.getMessage(),e);
		} catch (Exception e) {

			// The catch-all below also receives the RpcExceptions thrown by the error and
			// empty-response branches above. Rethrowing them here keeps their GM_EXCEPTION or
			// EMPTY_RESPONSE code instead of collapsing them into UNKNOWN_EXCEPTION.
			if ( e instanceof RpcException) {
				throw (RpcException) e;
			}

			// Reached for IOExceptions and runtime exceptions alike, for example a
			// NullPointerException from a parser, which other methods would let escape.
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_ACQUIRED_PRODUCTS_UNKNOWN_EXCEPTION,"getAcquiredProducts", e.getMessage(), e);
		}
	}

	/**
	 * Fetches one product's details and stores the parsed result in ProductCache, keyed by the
	 * MDProduct request before returning it.
	 */
	public Product fetchProduct(MDProduct product) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> prmsProduct = new HashMap<String, Object>();

			// Copies only the non-null identifying fields, as fetchAcquiredProducts does.
			if (product != null) {
				if (product.getSubType() != null) {
					prmsProduct.put(SUB_TYPE_KEY, product.getSubType());
				}
				if (product.getId() != null) {
					prmsProduct.put(ID_KEY, product.getId());
				}
				if (product.getType() != null) {
					prmsProduct.put(TYPE_KEY, product.getType());
				}
				params.put(PRODUCT_KEY, prmsProduct);
			}

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_PRODUCT_METHOD);
			params.put("authData", authMap);

			Map<String, String> message = buildCommonHeaders();
			String MessageId = message.get(ID_KEY);
			params.put("message", message);
			// The product key is written again here unconditionally. So even when product is null,
			// an empty product object goes into the request rather than no key.
			params.put(PRODUCT_KEY, prmsProduct);
			String uriStr = ConfigurationCache.getInstance().getSupportForum();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(GET_PRODUCT_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				Product requestedProduct = ProductJsonParser.parseProduct(response.getResult().toString());
				// The cache write happens only on a successful parse. An error or empty reply
				// leaves ProductCache untouched, and the original request object, possibly null,
				// is passed as the key.
				ProductCache.getInstance().cache(product, requestedProduct);
				return requestedProduct;
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getProduct error: " + response.getError().getCode() + ' ' + dErr.getMessage());
				throw new RpcException(ApiErrorCode.GET_PRODUCT_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getProduct", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			}
			else {
				throw new RpcException(ApiErrorCode.GET_PRODUCT_EMPTY_RESPONSE,"getProduct", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.GET_PRODUCT_MALFORMED_URL,"getProduct", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_PRODUCT_JSONRPC2_ERROR,"getProduct",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_PRODUCT_UNKNOWN_EXCEPTION,"getProduct", e.getMessage(), e);
		}
	}

	/**
	 * Asks the server whether the session may access one product and returns the integer status
	 * from the parsed Result. The meaning of each status value is defined by the server, not here.
	 */
	public int checkProductAccess(MDProduct product) throws RpcException {

		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, Object> prmsProduct = new HashMap<String, Object>();

		// The null check sits outside the try, so this RpcException is thrown directly and the
		// request is never built or sent.
		if (product==null) {
			throw new RpcException(ApiErrorCode.CHECK_PRODUCT_ACCESS_MISSING_PARAMETER,"checkProductAccess", "MISSING_MEDIA_ID", new Exception());
		}

		try {

			// Absent fields are omitted rather than sent as null. A product with only an id sends
			// a product object with just that one member.
			if (product.getSubType() != null) {
				prmsProduct.put(SUB_TYPE_KEY, product.getSubType());
			}
			if (product.getId() != null) {
				prmsProduct.put(ID_KEY, product.getId());
			}
			if (product.getType() != null) {
				prmsProduct.put(TYPE_KEY, product.getType());
			}
			params.put(PRODUCT_KEY, prmsProduct);

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, CHECK_PRODUCT_ACCESS_METHOD);
			params.put("authData", authMap);

			Map<String, String> message = buildCommonHeaders();
			String messageId = message.get(MESSAGE_ID_KEY);
			params.put("message", message);
			params.put(PRODUCT_KEY, prmsProduct);
			String uriStr = ConfigurationCache.getInstance().getSupportAddress();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(CHECK_PRODUCT_ACCESS_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				Result res = MediaParser.parseResult(response.getResult().toString());
				AppLog.verbose(logTag, "checkProductAccess success: " + res.getStatus() + ' ' + res.getStatusDescription());
				// Only the status number reaches the caller; the status description is written to
				// the verbose log and then dropped.
				return res.getStatus();
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag, "checkProductAccess error: " + response.getError().getCode() + ' ' + dErr.getMessage());
				throw new RpcException(ApiErrorCode.CHECK_PRODUCT_ACCESS_GM_EXCEPTION,
						dErr.getCode(), messageId, "checkProductAccess", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			}
			else {
				throw new RpcException(ApiErrorCode.CHECK_PRODUCT_ACCESS_EMPTY_RESPONSE, "checkProductAccess", "RESPONSE_IS_NULL", new Exception());
			}
		} catch (JSONRPC2SessionException e) {
			// The catch order differs from the other methods but has the same effect, because
			// JSONRPC2SessionException and MalformedURLException are caught separately and
			// MalformedURLException still precedes IOException.
			throw new RpcException(ApiErrorCode.CHECK_PRODUCT_ACCESS_JSONRPC2_ERROR,"checkProductAccess",e.getMessage(),e);
		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.CHECK_PRODUCT_ACCESS_MALFORMED_URL,"checkProductAccess", e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.CHECK_PRODUCT_ACCESS_UNKNOWN_EXCEPTION,"checkProductAccess", e.getMessage(), e);
		}
	}

	/**
	 * Checks access for several products in one request and returns the AccessProduct list parsed
	 * from the reply. The order and matching of the result entries are decided by the server and
	 * MediaParser.
	 */
	public List<AccessProduct> checkProductsAccess(List<MDProduct> products) throws RpcException {
		try {

			Map<String, Object> params = new HashMap<String, Object>();
			List<Map<String, Object>> listProducts = new ArrayList<Map<String, Object>>();

			// A null list is not an error: the request goes out with an empty products array.
			if (products != null){

				for (MDProduct p : products){

					Map<String, Object> prmsProduct = new HashMap<String, Object>();

					// Null elements are skipped, so the input [a, null, b] sends two product
					// objects. A product whose fields are all null still adds an empty object.
					if ( p != null ) {
						if (p.getSubType() != null) {
							prmsProduct.put(SUB_TYPE_KEY, p.getSubType());
						}
						if (p.getId() != null) {
							prmsProduct.put(ID_KEY, p.getId());
						}
						if (p.getType() != null) {
							prmsProduct.put(TYPE_KEY, p.getType());
						}
						listProducts.add(prmsProduct);
					}

				}

			}

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, CHECK_PRODUCTS_ACCESS_METHOD);
			params.put("authData", authMap);

			Map<String, String> message = buildCommonHeaders();
			String messageId = message.get(ID_KEY);
			params.put("message", message);
			// The list is added after the headers; its position in the map has no effect, since
			// HashMap keeps no order.
			params.put(PRODUCTS_KEY, listProducts);
			String uriStr = ConfigurationCache.getInstance().getSupportHours();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(CHECK_PRODUCTS_ACCESS_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				List<AccessProduct> productsAccess = MediaParser.parseAccessProducts(response.getResult().toString());
				return productsAccess;
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"checkProductsAccess error: " + response.getError().getCode() + ' ' + dErr.getMessage() );
				throw new RpcException(ApiErrorCode.CHECK_PRODUCTS_ACCESS_GM_EXCEPTION,
						dErr.getCode(), messageId, "checkProductsAccess", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			}
			else {
				throw new RpcException(ApiErrorCode.CHECK_PRODUCTS_ACCESS_EMPTY_RESPONSE,"checkProductsAccess", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.CHECK_PRODUCTS_ACCESS_MALFORMED_URL,"checkProductsAccess", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.CHECK_PRODUCTS_ACCESS_JSONRPC2_ERROR,"checkProductsAccess",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.CHECK_PRODUCTS_ACCESS_UNKNOWN_EXCEPTION,"checkProductsAccess", e.getMessage(), e);
		}
	}

	/**
	 * Requests a new order id for a chosen product, offer and payment option, and returns the
	 * string extracted by PaymentJsonMapper.getOrderId.
	 */
	public String fetchOrderId(Product product, Offer offer, PaymentOption option) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> productParams = new HashMap<String, Object>();
			Map<String, Object> offerParams = new HashMap<String, Object>();
			Map<String, Object> OptionParams = new HashMap<String, Object>();

			// product, offer and option are dereferenced without null checks. A null argument
			// throws NullPointerException, which none of the catches handle, so it reaches the
			// caller as is. Unlike the lookup methods, null field values are put into the maps as
			// null.
			productParams.put(ID_KEY, product.getId());
			productParams.put(TYPE_KEY, product.getType());
			productParams.put(SUB_TYPE_KEY, product.getSubType());

			offerParams.put(ID_KEY, offer.getId());
			offerParams.put(TYPE_KEY, offer.getType());

			OptionParams.put(ID_KEY, option.getId());
			OptionParams.put(TYPE_KEY, option.getType());

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_ORDER_ID_METHOD);
			params.put("authData", authMap);

			Map<String, String> messageMap = buildCommonHeaders();
			String MessageId = messageMap.get(ID_KEY);
			params.put("message", messageMap);
			params.put(PRODUCT_KEY, productParams);
			params.put(OFFER_KEY, offerParams);
			params.put(OPTION_KEY, OptionParams);

			String uriStr = ConfigurationCache.getInstance().getSupportChat();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(GET_ORDER_ID_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				// The returned id is the string the later wallet, option-data, buy and
				// order-status calls accept as their orderId argument.
				String orderId = PaymentJsonMapper.getOrderId(response.getResult().toString());
				AppLog.verbose(logTag,"getOrderId success: " + orderId);
				return orderId;
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getOrderId error: " + response.getError().getCode() + ' ' + dErr.getMessage());
				throw new RpcException(ApiErrorCode.GET_ORDER_ID_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getOrderId", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			} else {
				throw new RpcException(ApiErrorCode.GET_ORDER_ID_EMPTY_RESPONSE,"getOrderId", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.GET_ORDER_ID_MALFORMED_URL,"getOrderId", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_ORDER_ID_JSONRPC2_ERROR,"getOrderId",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_ORDER_ID_UNKNOWN_EXCEPTION,"getOrderId", e.getMessage(), e);
		}
	}

	/**
	 * Fetches wallet payment choices for an order and returns the list from
	 * PaymentJsonMapper.parseWalletsOptions. The product, offer and option must be non-null, as in
	 * fetchOrderId.
	 */
	public List<CPWalletsOptionData> fetchCpWalletsOptionData(Product product, Offer offer, PaymentOption option, String cpWalletsOrderId) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> productParams = new HashMap<String, Object>();
			Map<String, Object> offerParams = new HashMap<String, Object>();
			Map<String, Object> OptionParams = new HashMap<String, Object>();

			productParams.put(ID_KEY, product.getId());
			productParams.put(TYPE_KEY, product.getType());
			productParams.put(SUB_TYPE_KEY, product.getSubType());

			offerParams.put(ID_KEY, offer.getId());
			offerParams.put(TYPE_KEY, offer.getType());

			OptionParams.put(ID_KEY, option.getId());
			OptionParams.put(TYPE_KEY, option.getType());

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_CP_WALLETS_OPTION_DATA_METHOD);
			params.put("authData", authMap);

			Map<String, String> messageMap = buildCommonHeaders();
			String MessageId = messageMap.get(ID_KEY);
			params.put("message", messageMap);
			params.put(PRODUCT_KEY, productParams);
			params.put(OFFER_KEY, offerParams);
			params.put(OPTION_KEY, OptionParams);
			// The order id is sent at the top level of params, beside the product, offer and
			// option objects, and may be null if the caller passes null.
			params.put(ORDER_ID_KEY, cpWalletsOrderId);

			String uriStr = ConfigurationCache.getInstance().getSupportFaq();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(GET_CP_WALLETS_OPTION_DATA_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				List<CPWalletsOptionData> cpWallets = PaymentJsonMapper.parseWalletsOptions(response.getResult().toString());
				AppLog.verbose(logTag,"getCpWalletsOptionData success");
				return cpWallets;
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getCpWalletsOptionData error: " + response.getError().getCode() + ' ' + dErr.getMessage());
				throw new RpcException(ApiErrorCode.GET_CP_WALLETS_OPTION_DATA_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getCpWalletsOptionData", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			} else {
				throw new RpcException(ApiErrorCode.GET_CP_WALLETS_OPTION_DATA_EMPTY_RESPONSE,"getCpWalletsOptionData", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.GET_CP_WALLETS_OPTION_DATA_MALFORMED_URL,"getCpWalletsOptionData", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_CP_WALLETS_OPTION_DATA_JSONRPC2_ERROR,"getCpWalletsOptionData",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_CP_WALLETS_OPTION_DATA_UNKNOWN_EXCEPTION,"getCpWalletsOptionData", e.getMessage(), e);
		}
	}

	/**
	 * Fetches the data needed to start a payment for an order and returns the URL string that
	 * PaymentJsonMapper.getBuyUrl extracts from the result.
	 */
	public String fetchOptionData(Product product, Offer offer, PaymentOption option, String orderId, String successUrl, String errorUrl) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> productParams = new HashMap<String, Object>();
			Map<String, Object> offerParams = new HashMap<String, Object>();
			Map<String, Object> OptionParams = new HashMap<String, Object>();

			productParams.put(ID_KEY, product.getId());
			productParams.put(TYPE_KEY, product.getType());
			productParams.put(SUB_TYPE_KEY, product.getSubType());

			offerParams.put(ID_KEY, offer.getId());
			offerParams.put(TYPE_KEY, offer.getType());

			OptionParams.put(ID_KEY, option.getId());
			OptionParams.put(TYPE_KEY, option.getType());

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_OPTION_DATA_METHOD);
			params.put("authData", authMap);

			Map<String, String> messageMap = buildCommonHeaders();
			String MessageId = messageMap.get(ID_KEY);
			params.put("message", messageMap);
			params.put(PRODUCT_KEY, productParams);
			params.put(OFFER_KEY, offerParams);
			params.put(OPTION_KEY, OptionParams);
			// Order id and both redirect URLs are sent as given; nothing here checks that they are
			// present or well-formed.
			params.put(ORDER_ID_KEY, orderId);
			params.put(SUCCESS_URL_KEY, successUrl);
			params.put(ERROR_URL_KEY, errorUrl);

			String uriStr = ConfigurationCache.getInstance().getSupportTerms();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(GET_OPTION_DATA_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				// The return value is a plain String and is not parsed into a URL object here, so
				// a malformed value surfaces only where the caller uses it.
				String url = PaymentJsonMapper.getBuyUrl(response.getResult().toString());
				AppLog.verbose(logTag,"getOptionData success");
				return url;
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getOptionData error: " + response.getError().getCode() + ' ' + dErr.getMessage());
				throw new RpcException(ApiErrorCode.GET_OPTION_DATA_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getOptionData", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			} else {
				throw new RpcException(ApiErrorCode.GET_OPTION_DATA_EMPTY_RESPONSE,"getOptionData", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.GET_OPTION_DATA_MALFORMED_URL,"getOptionData", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_OPTION_DATA_JSONRPC2_ERROR,"getOptionData",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_OPTION_DATA_UNKNOWN_EXCEPTION,"getOptionData", e.getMessage(), e);
		}
	}

	/**
	 * Submits a purchase for an order and returns the integer status from the parsed Result. The
	 * wallet argument is optional; the other object arguments must be non-null.
	 */
	public int buy(Product product, Offer offer, PaymentOption option, String orderId, CPWallet wallet) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			Map<String, Object> productParams = new HashMap<String, Object>();
			Map<String, Object> offerParams = new HashMap<String, Object>();
			Map<String, Object> OptionParams = new HashMap<String, Object>();

			productParams.put(ID_KEY, product.getId());
			productParams.put(TYPE_KEY, product.getType());
			productParams.put(SUB_TYPE_KEY, product.getSubType());

			offerParams.put(ID_KEY, offer.getId());
			offerParams.put(TYPE_KEY, offer.getType());

			OptionParams.put(ID_KEY, option.getId());
			OptionParams.put(TYPE_KEY, option.getType());
			// Price is sent only by this method, so the server receives the option's price at
			// purchase time as the PaymentOption object holds it.
			OptionParams.put(PRICE_KEY, option.getPrice());

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, BUY_METHOD);
			params.put("authData", authMap);

			Map<String, String> messageMap = buildCommonHeaders();
			String MessageId = messageMap.get(ID_KEY);
			params.put("message", messageMap);
			params.put(PRODUCT_KEY, productParams);
			params.put(OFFER_KEY, offerParams);
			params.put(OPTION_KEY, OptionParams);
			params.put(ORDER_ID_KEY, orderId);

			// Without a wallet no cpWallet key is sent. With one, the contract id is always
			// included, even when it is null.
			if( wallet != null ) {
				Map<String, Object> walletMap = new HashMap<String, Object>();

				walletMap.put(CONTRACT_ID_KEY, wallet.getContractId());
				// The default flag is added only when true, so a non-default wallet sends
				// {contractId: ...} with no default member at all, never default: false.
				if( wallet.isDefaultWallet() ) {
					walletMap.put(DEFAULT_KEY, wallet.isDefaultWallet());
				}
				params.put(WALLET_KEY, walletMap);
			}

			String uriStr = ConfigurationCache.getInstance().getSupportEmail();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(BUY_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				Result res = MediaParser.parseResult(response.getResult().toString());
				AppLog.verbose(logTag, "buy success: " + res.getStatus() + ' ' + res.getStatusDescription());
				// As in checkProductAccess, only the status number is returned, and the
				// description appears only in the verbose log.
				return res.getStatus();
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag, "buy error: " + response.getError().getCode() + ' ' + dErr.getMessage());
				throw new RpcException(ApiErrorCode.BUY_GM_EXCEPTION,
						dErr.getCode(), MessageId, "buy", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			} else {
				throw new RpcException(ApiErrorCode.BUY_EMPTY_RESPONSE,"buy", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.BUY_MALFORMED_URL,"buy", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.BUY_JSONRPC2_ERROR,"buy",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.BUY_UNKNOWN_EXCEPTION,"buy", e.getMessage(), e);
		}
	}

	/**
	 * Polls the state of an order and returns the integer status from the parsed Result. It sends
	 * only the order id besides the auth data and headers.
	 */
	public int fetchOrderStatus(String orderId) throws RpcException {
		try {
			Map<String, Object> params = new HashMap<String, Object>();

			Map<String, String> authMap = buildSessionTokenParams(PAYMENTS_SERVICE, GET_ORDER_STATUS_METHOD);
			params.put("authData", authMap);

			Map<String, String> messageMap = buildCommonHeaders();
			String MessageId = messageMap.get(ID_KEY);
			params.put("message", messageMap);

			// No null check: a null orderId is placed in the map as a null value and sent as such.
			params.put(ORDER_ID_KEY, orderId);

			// Each payment method reads its own ConfigurationCache entry, so this call may target
			// a different endpoint from the one that created the order.
			String uriStr = ConfigurationCache.getInstance().getSupportContact();

			JSONRPC2Session networkRequest = createConnection(new URL(uriStr));
			JSONRPC2Request request = new JSONRPC2Request(GET_ORDER_STATUS_METHOD, params, generateNonce());
			JSONRPC2Response response = networkRequest.send(request);
			logRpcTraffic(request, response, uriStr);

			if (response != null && response.getResult() != null) {
				Result res = MediaParser.parseResult(response.getResult().toString());
				AppLog.verbose(logTag, "getOrderStatus success: " + res.getStatus() + ' ' + res.getStatusDescription());
				return res.getStatus();
			} else if (response != null && response.getError() != null) {
				ErrorData dErr = MediaParser.parseErrorData(response.getError().toString());
				AppLog.info(logTag,"getOrderStatus error: " + response.getError().getCode() + ' ' + dErr.getMessage());
				throw new RpcException(ApiErrorCode.GET_ORDER_STATUS_GM_EXCEPTION,
						dErr.getCode(), MessageId, "getOrderStatus", request.toString(), response.getError().toString(), dErr.getMessage(), new Exception());
			} else {
				throw new RpcException(ApiErrorCode.GET_ORDER_STATUS_EMPTY_RESPONSE,"getOrderStatus", "RESPONSE_IS_NULL", new Exception());
			}

		} catch (MalformedURLException e) {
			throw new RpcException(ApiErrorCode.GET_ORDER_STATUS_MALFORMED_URL,"getOrderStatus", e.getMessage(), e);
		} catch (JSONRPC2SessionException e) {
			throw new RpcException(ApiErrorCode.GET_ORDER_STATUS_JSONRPC2_ERROR,"getOrderStatus",e.getMessage(),e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RpcException(ApiErrorCode.GET_ORDER_STATUS_UNKNOWN_EXCEPTION,"getOrderStatus", e.getMessage(), e);
		}
	}

	/**
	 * Non-static inner class, so each instance needs an enclosing PaymentsClient, normally the
	 * singleton. The constructor forwards the native code, module name and message unchanged to
	 * BaseRpcService.ServiceError.
	 */
	public class RpcError extends BaseRpcService.ServiceError {
		public RpcError(int iNativeErrorCode, String strModule, String strMessage) {
			super(iNativeErrorCode, strModule, strMessage);
		}
	}

}
