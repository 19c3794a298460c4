/*
 * Copies a VisibilityFlags into a new builder. Value properties go through their setters, and each
 * boolean flag is replayed through its marker method only when it is set, so a false flag leaves
 * the builder's default in place.
 */
package agent.core;

public class BuilderFactory {

    public static VisibilityFlags.VisibilityFlagsBuilder createBuilder(VisibilityFlags original) {
        // maskMode is read from the field directly, while the other values come through getters.
        VisibilityFlags.VisibilityFlagsBuilder builder =
            VisibilityFlags.newBuilder()
                .setTouchState(original.getTouchState())
                .setScreenName(original.getScreenName())
                .setSensitive(original.isSensitive())
                .setGroup(original.getGroup())
                .setMaskMode(original.maskMode);

        if (original.isOmitAnalytics()) {
            builder.omitAnalytics();
        }
        if (original.isUnmask()) {
            builder.unmask();
        }
        if (original.isSensitiveByDefault()) {
            builder.setSensitiveByDefault();
        }
        if (original.isPassThrough()) {
            builder.markPassThrough();
        }
        return builder;
    }
}
