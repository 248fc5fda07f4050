/*
 * Receives one request's outcome, either the parsed model or an SYError.
 */
package jp.cyriria.sdk.web;

import jp.cyriria.sdk.models.SYError;

public abstract class ModelHttpResponseHandler<T> {
    public abstract void onSuccess(T model);

    public abstract void onFailure(SYError error);
}
