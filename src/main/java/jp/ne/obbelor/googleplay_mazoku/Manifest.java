/*
 * Holds the app's custom cloud-message permission name as a constant.
 */
package jp.ne.obbelor.googleplay_mazoku;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.ne.obbelor.googleplay_mazoku.permission.C2D_MESSAGE";
    };
}
