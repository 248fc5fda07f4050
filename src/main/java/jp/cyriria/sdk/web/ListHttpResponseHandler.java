/*
 * HttpClient.getList calls onSuccess with the parsed ModelList or onFailure with the error.
 */
package jp.cyriria.sdk.web;

import jp.cyriria.sdk.models.ModelList;
import jp.cyriria.sdk.models.SYError;

public abstract class ListHttpResponseHandler<T extends jp.cyriria.sdk.models.Model> {
    public abstract void onSuccess(ModelList<T> list);

    public abstract void onFailure(SYError error);
}
