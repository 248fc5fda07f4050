package jp.cyriria.riderbr.application;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
