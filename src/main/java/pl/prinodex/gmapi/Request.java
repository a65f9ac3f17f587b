/*
 * Mutable holder for one outgoing call: a URL, a parameter map, error codes marking the request
 * and response types, and a tag. Builder gathers the same five values through chained
 * with-methods, and build copies them into a fresh Request via its setters. Any value never set
 * stays null.
 */
package pl.prinodex.gmapi;

import java.util.Map;
import pl.prinodex.api.errors.ApiCodes.ErrorCode;

public class Request {

    private String url;
    private Map<String,Object> params;
    private ErrorCode requestType;
    private ErrorCode responseType;
    private String tag;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the same map reference that setParams stored, so changes made through either
     * reference are visible to the other.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public ErrorCode getRequestType() {
        return requestType;
    }

    public void setRequestType(ErrorCode requestType) {
        this.requestType = requestType;
    }

    public ErrorCode getResponseType() {
        return responseType;
    }

    public void setResponseType(ErrorCode responseType) {
        this.responseType = responseType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public static class Builder {
        private String url;
        private Map<String,Object> params;
        private ErrorCode requestType;
        private ErrorCode responseType;
        private String tag;

        public Builder withUrl(String url)
        {
            this.url = url;
            return this;
        }

        public Builder withParams(Map<String,Object> params)
        {
            this.params = params;
            return this;
        }

        public Builder withRequestType(ErrorCode requestType)
        {
            this.requestType = requestType;
            return this;
        }

        public Builder withResponseType(ErrorCode responseType)
        {
            this.responseType = responseType;
            return this;
        }

        public Builder withTag(String tag)
        {
            this.tag = tag;
            return this;
        }

        /**
         * build does not reset the builder, so calling it again yields another Request with the
         * same values and the same params map.
         */
        public Request build()
        {
            Request request = new Request();
            request.setUrl(this.url);
            request.setParams(this.params);
            request.setRequestType(this.requestType);
            request.setResponseType(this.responseType);
            request.setTag(this.tag);
            return request;
        }
    }
}
