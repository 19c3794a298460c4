/*
 * Exposes one generated Android id resource as a public static constant.
 */
package app.resources3;

public final class ResourceIds {

    public static final int resourceId = R.id.aragorn;
}
