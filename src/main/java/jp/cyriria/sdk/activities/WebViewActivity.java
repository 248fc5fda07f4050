/*
 * Deprecated, empty subclass; all behavior comes from AbstractActivity.
 */
package jp.cyriria.sdk.activities;

@Deprecated
public class WebViewActivity extends AbstractActivity {
}
