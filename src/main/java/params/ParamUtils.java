/*
 * Turns an integer sdkType code into a platform name string.
 */
package params;

public final class ParamUtils {

    /** 1 is Android; any other code is unknown. */
    public static String toPlatformName(int sdkType) {
        return sdkType == 1 ? "android" : "unknown";
    }
}
