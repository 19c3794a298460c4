/*
 * Checks masking rules through the MaskingManager of a session that CaptureJobsTest.start opens on
 * a fresh StoryboardHost before each test, and closes by stopping the module and server after it.
 * Rules go in as JSON under sensitiveData.android through configure. A screen's ElementGroup comes
 * from createViewBinding, and a view's sensitivity is read by resolving it against a view class.
 * Run-time rules set through Agent are checked with trackView on the host's text view.
 */
package app.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

import agent.core.Agent;
import agent.core.VisibilityFlags;
import app.monitor2.ScreenTracker.ScreenNamesState;
import app.telemetry.FragmentInfo;
import app.telemetry2.ConfigParser;
import sdk.StoryboardHost;

/**
 * The masking rules, on the masking manager of the session the module starts: levels, a screen's level from the
 * unmasked screens and modes, the merge from default to screen, and run-time rules across configuration loads.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskingRulesTest {

    StoryboardHost host;
    MaskingManager masking;

    @Before
    public void start() throws Exception {
        host = new StoryboardHost();
        // Kept apart from host so that a test can restart the module with other unmasked screens
        // and replace it.
        masking = CaptureJobsTest.start(host, new HashMap<>()).maskingManager;
    }

    @After
    public void stop() {
        host.module.stop();
        host.server.stop();
    }

    /**
     * Resolves empty ViewAttributes, so hint-based rules never match here and only class rules and
     * the level decide.
     */
    static boolean sensitive(ElementGroup rules, Class<?> viewClass) {
        return rules.resolveFor(new ViewAttributes(), viewClass).isSensitive();
    }

    void configure(String android) throws Exception {
        // Wraps the argument as the android section of sensitiveData before parsing; the manager
        // is already running, so each call changes its rules mid-session.
        masking.applyConfig(ConfigParser.getInstance().parse("{\"sensitiveData\":{\"android\":" + android + "}}"));
    }

    ElementGroup screen(String name) {
        // Only the activity name is set; the first two arguments stay null, so no other name or
        // fragment list takes part.
        return masking.createViewBinding(new ScreenNamesState(null, null, name));
    }

    @Test
    public void eachLevelMasksInputsTextsOrEverything() {
        // Index level - 1 holds each level's result: 1 masks nothing, 2 only EditText, 3 adds
        // TextView, and 4 and 5 mask every View.
        String[] expected = {"none", "input", "input text", "input text view", "input text view"};
        for (int level = 1; level <= 5; level++) {
            ElementGroup rules = new ElementGroup("s", level);
            // For level 3, EditText and TextView resolve as sensitive but View does not, which
            // gives "input text " and, after trim, "input text".
            String masked = ((sensitive(rules, EditText.class) ? "input " : "") + (sensitive(rules, TextView.class) ? "text " : "")
                    + (sensitive(rules, View.class) ? "view" : "")).trim();
            assertEquals("level " + level, expected[level - 1], masked.isEmpty() ? "none" : masked);
        }
    }

    @Test
    public void aScreensLevelComesFromTheModulesUnmaskedScreensOrItsModeByNameOrNumber() throws Exception {
        // The session from setUp is stopped first so that the restart with com.app.LoginActivity
        // as an unmasked screen replaces it.
        host.module.stop();
        masking = CaptureJobsTest.start(host, new HashMap<>(), "com.app.LoginActivity").maskingManager;
        // The unmasked screen matches by its short name and gets level 2, while other screens stay
        // at 5.
        assertEquals(2, screen("LoginActivity").getLevel());
        assertEquals(5, screen("OtherActivity").getLevel());

        // Modes are read by name ("all" gives 4, "text" gives 3) or by number ("1" gives 1). An
        // unknown mode such as "loud", or no mode, falls back to the section's "text", level 3.
        // The full name com.app.A still matches screen A.
        configure("{\"mode\":\"text\",\"screens\":[{\"name\":\"com.app.A\",\"mode\":\"all\"},{\"name\":\"B\",\"mode\":\"1\"},"
                + "{\"name\":\"C\",\"mode\":\"loud\"},{\"name\":\"D\"}]}");
        assertEquals(4, screen("A").getLevel());
        assertEquals(1, screen("B").getLevel());
        assertEquals(3, screen("C").getLevel());
        assertEquals(3, screen("D").getLevel());
    }

    @Test
    public void mergeRunsFromDefaultToScreenAndUnmaskRulesWin() throws Exception {
        // The global rule masks TextView on every screen. Main's mode none sets its level to 1,
        // yet the global class rule still makes TextView sensitive there.
        configure("{\"global\":{\"mask_views\":[{\"className\":\"TextView\"}]},\"screens\":[{\"name\":\"Main\",\"mode\":\"none\"},"
                + "{\"name\":\"Details\",\"unmask_views\":[{\"hint\":\"Coupon\"}]},{\"name\":\"Pay\",\"mode\":\"all\"}]}");
        ElementGroup main = screen("Main");
        assertEquals(1, main.getLevel());
        assertTrue(sensitive(main, TextView.class));

        // Fragment names are looked up too: the Details fragment's unmask rule applies under
        // activity Main, and the unknown fragment adds nothing.
        ElementGroup details = masking.createViewBinding(new ScreenNamesState(null,
                Arrays.asList(new FragmentInfo("Details"), new FragmentInfo("Unknown")), "Main"));
        ViewAttributes coupon = new ViewAttributes();
        coupon.setHint("Coupon");
        // The hint rule unmasks this EditText, even though the level would mask inputs.
        assertFalse(details.resolveFor(coupon, EditText.class).isSensitive());

        // The first name, Pay, selects Pay's rules over the activity Main, which gives level 4 and
        // masks every View.
        ElementGroup pay = masking.createViewBinding(new ScreenNamesState("Pay", null, "Main"));
        assertEquals(4, pay.getLevel());
        assertTrue(sensitive(pay, View.class));
    }

    @Test
    public void runtimeRulesOutliveConfigurationLoadsAndTheLatestWins() throws Exception {
        // The second load drops this ImageView rule, but the rules set through Agent in between
        // remain.
        configure("{\"screens\":[{\"name\":\"Main\",\"mask_views\":[{\"className\":\"ImageView\"}]}]}");
        // The view is set with the full screen name and cleared with the short one; both reach the
        // same screen, and the later call decides.
        Agent.setViewAsSensitive(host.text, VisibilityFlags.newBuilder().setScreenName("com.app.Main").build());
        Agent.disableViewSensitivity(host.text, VisibilityFlags.newBuilder().setScreenName("Main").build());
        configure("{\"screens\":[{\"name\":\"Main\",\"mode\":\"text\"}]}");

        // The second element of trackView's pair is the view's resolved rule; the disable call
        // keeps host.text unmasked despite mode text.
        assertFalse(masking.trackView(host.text, screen("Main"), "Main").second.isSensitive());
        assertFalse(sensitive(screen("Main"), ImageView.class));
        // A new run-time call made after the load replaces the earlier disable, so the same view
        // becomes sensitive again.
        Agent.setViewAsSensitive(host.text, VisibilityFlags.newBuilder().setScreenName("Main").build());
        assertTrue(masking.trackView(host.text, screen("Main"), "Main").second.isSensitive());
    }
}
