package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import agent.core.VisibilityFlags;
import app.monitor2.ScreenTracker.ScreenNamesState;
import app.telemetry2.ConfigParser;
import config.SessionConfigManager;
import view.helpers.TraverserFactory;

/**
 * The masking rules: levels, modes, screen whitelists, the merge from default to screen, and
 * run-time rules across configuration loads.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskingRulesTest {

    final MaskingManager masking = new MaskingManager(RuntimeEnvironment.getApplication(),
            TraverserFactory.getInstance().createDepthFirst(), 2);

    static boolean sensitive(ElementGroup rules, Class<?> viewClass) {
        return rules.resolveFor(new ViewAttributes(), viewClass).isSensitive();
    }

    void configure(String android) throws Exception {
        masking.applyConfig(ConfigParser.getInstance().parse("{\"sensitiveData\":{\"android\":" + android + "}}"));
    }

    @Test
    public void eachLevelMasksInputsTextsOrEverythingByDefault() {
        String[] expected = {"none", "input", "input text", "input text view", "input text view"};
        for (int level = 1; level <= 5; level++) {
            ElementGroup rules = new ElementGroup("s", level);
            String masked = ((sensitive(rules, EditText.class) ? "input " : "") + (sensitive(rules, TextView.class) ? "text " : "")
                    + (sensitive(rules, View.class) ? "view" : "")).trim();
            assertEquals("level " + level, expected[level - 1], masked.isEmpty() ? "none" : masked);
            assertEquals(level == 5, rules.isRestricted());
        }
        // A field the level masks is masked itself, not only the views found under it.
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        assertTrue(masking.trackView(field, new ElementGroup("s", 2), "s").second.isSensitive());
    }

    @Test
    public void screenModesByNameOrNumberAndUnknownOnesTakeTheDefault() throws Exception {
        configure("{\"mode\":\"text\",\"screens\":[{\"name\":\"com.app.A\",\"mode\":\"all\"},{\"name\":\"B\",\"mode\":\"1\"},"
                + "{\"name\":\"C\",\"mode\":\"loud\"},{\"name\":\"D\"}]}");
        assertEquals(3, masking.getDefaultLevel());
        int[] levels = new int[4];
        for (int i = 0; i < 4; i++) {
            levels[i] = masking.createViewBinding(new ScreenNamesState(null, null, "ABCD".substring(i, i + 1))).getLevel();
        }
        assertEquals("[4, 1, 3, 3]", Arrays.toString(levels));
    }

    @Test
    public void whitelistedScreensMaskInputsAndAllOthersAreHidden() throws Exception {
        SessionConfigManager config = new SessionConfigManager();
        config.addListener(masking);
        assertTrue(config.loadConfiguration("{\"whiteListScreens\":[\"com.app.LoginActivity\"]}", 0));
        assertEquals(2, masking.createViewBinding(new ScreenNamesState(null, null, "LoginActivity")).getLevel());
        assertEquals(5, masking.createViewBinding(new ScreenNamesState(null, null, "OtherActivity")).getLevel());
    }

    @Test
    public void mergeRunsFromDefaultToScreenAndUnmaskRulesWin() throws Exception {
        configure("{\"global\":{\"mask_views\":[{\"className\":\"TextView\"}],\"excludeOnSwipe\":true},"
                + "\"screens\":[{\"name\":\"Main\",\"mode\":\"none\",\"maskViewPagerOnAnimation\":false},"
                + "{\"name\":\"Details\",\"unmask_views\":[{\"hint\":\"Coupon\"}]},"
                + "{\"name\":\"Pay\",\"mode\":\"all\",\"mask_strategy\":\"1\"}]}");
        ElementGroup main = masking.createViewBinding(new ScreenNamesState(null, null, "Main"));
        assertEquals(1, main.getLevel());
        assertTrue(main.getEditable());
        assertFalse(main.getExtra());
        assertTrue(sensitive(main, TextView.class));

        ElementGroup details = masking.createViewBinding(new ScreenNamesState(null,
                Arrays.asList(new app.telemetry.FragmentInfo("Details"), new app.telemetry.FragmentInfo("Unknown")), "Main"));
        ViewAttributes coupon = new ViewAttributes();
        coupon.setHint("Coupon");
        assertFalse(details.resolveFor(coupon, EditText.class).isSensitive());
        assertTrue(details.getHasValue());
        assertFalse(details.isStrict());

        ElementGroup pay = masking.createViewBinding(new ScreenNamesState("Pay", null, "Main"));
        assertEquals(4, pay.getLevel());
        assertTrue(pay.isStrict());
        assertTrue(sensitive(pay, View.class));
    }

    @Test
    public void runtimeRulesOutliveConfigurationLoadsAndTheLatestWins() throws Exception {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        configure("{\"screens\":[{\"name\":\"Main\",\"mask_views\":[{\"className\":\"ImageView\"}]}]}");
        masking.setViewAsSensitive(view, VisibilityFlags.newBuilder().setScreenName("com.app.Main").build());
        masking.disableViewSensitivity(view, VisibilityFlags.newBuilder().setScreenName("Main").build());
        configure("{\"screens\":[{\"name\":\"Main\",\"mode\":\"text\"}]}");

        ElementGroup main = masking.createViewBinding(new ScreenNamesState(null, null, "Main"));
        assertEquals(2, main.getElements().size());
        assertFalse(masking.trackView(view, main, "Main").second.isSensitive());
        assertFalse(sensitive(main, android.widget.ImageView.class));
        masking.setViewAsSensitive(view, VisibilityFlags.newBuilder().setScreenName("Main").build());
        ElementGroup again = masking.createViewBinding(new ScreenNamesState(null, null, "Main"));
        assertTrue(masking.trackView(view, again, "Main").second.isSensitive());
    }
}
