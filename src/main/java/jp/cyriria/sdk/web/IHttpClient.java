package jp.cyriria.sdk.web;

import java.util.Map;

/**
 * The defaults every request carries: the base URL, headers and query parameters.
 */
public interface IHttpClient {
    void setDefaultBaseUrl(String baseUrl);

    Map<String, String> getDefaultHeaders();

    Map<String, String> getDefaultParameters();
}
