/*
 * Holds one view id in a static field for other code to use.
 */
package app.resources;

public final class ResourceIds {

    public static final int resourceId = R.id.composeView;

}
