/*
 * Fetches product lists through the shared HttpClient's getList. search reads /products and
 * searchAll reads /products/all. Neither adds query parameters beyond the defaults, and both
 * deliver a ModelList of Product to the handler.
 */
package jp.cyriria.sdk.web.services;

import jp.cyriria.sdk.models.Product;
import jp.cyriria.sdk.web.HttpClient;
import jp.cyriria.sdk.web.ListHttpResponseHandler;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class ProductService {

    @Bean
    protected HttpClient client;

    /**
     * The products on sale now: end_date null or ahead.
     */
    public void search(ListHttpResponseHandler<Product> handler) {
        client.getList("/products", null, Product.class, handler);
    }

    /**
     * Every product, ended ones too.
     */
    public void searchAll(ListHttpResponseHandler<Product> handler) {
        client.getList("/products/all", null, Product.class, handler);
    }
}
