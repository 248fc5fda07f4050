package jp.cyriria.unity.plugin;

/**
 * Set on CustomActivity.onClickBackKeyListener; called once for each press of the Back key.
 */
public interface OnClickBackKeyListener {

    void OnClickBackKey();
}
