/*
 * Holds web view display settings as public mutable fields. The constructor sets the defaults:
 * header and footer on, animation and swipe-close off, zero insets and an empty schemes array.
 * clone returns a copy that has its own EdgeInsets object and its own schemes array.
 */
package jp.cyriria.sdk.utilities;

/**
 * WebViewの設定値を保持するクラスです。
 * WebViewService.setConfigurationに渡すことが出来ます。
 * @category Web
 */
public class WebViewConfiguration {

	/**
	 * EdgeInsetsサブクラス
	 * 親WebViewとの表示領域変更用に使用されます。
	 */
	public static class EdgeInsets {
		/**
		 * The no-argument constructor leaves all four insets at 0.
		 */
		public float top;
		public float left;
		public float bottom;
		public float right;

		public EdgeInsets() {
		}

		public EdgeInsets(float top, float left, float bottom, float right) {
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
		}
	}

	/**
	 * 設定値
	 */
	public boolean animationEnable;
	public boolean headerEnable;
	public boolean footerEnable;
	public boolean swipeCloseEnable;
	public EdgeInsets edgeInsets;
	public String[] schemes;

	/**
	 * 初期値を設定します。
	 */
	public WebViewConfiguration() {
		animationEnable = false;
		headerEnable = true;
		footerEnable = true;
		swipeCloseEnable = false;
		edgeInsets = new EdgeInsets();
		schemes = new String[]{};
	}

	/**
	 * オブジェクトのクローンを作成します。
	 * @return 新しく作成したWebViewConfiguration
	 */
	@Override
    public WebViewConfiguration clone() {
		// The inset values are copied into the new object's own EdgeInsets, so changing the
		// clone's insets does not affect this object. Both edgeInsets and schemes must be non-null
		// here, or a NullPointerException is thrown.
		WebViewConfiguration configuration = new WebViewConfiguration();
        configuration.animationEnable = this.animationEnable;
        configuration.headerEnable = this.headerEnable;
        configuration.footerEnable = this.footerEnable;
        configuration.swipeCloseEnable = this.swipeCloseEnable;
        configuration.edgeInsets.top = this.edgeInsets.top;
        configuration.edgeInsets.left = this.edgeInsets.left;
        configuration.edgeInsets.bottom = this.edgeInsets.bottom;
        configuration.edgeInsets.right = this.edgeInsets.right;
		configuration.schemes = this.schemes.clone();
		return configuration;
	}
}
