package jp.ne.obbelor.googleplay_mazoku;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
