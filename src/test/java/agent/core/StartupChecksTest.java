/*
 * Robolectric tests of StartupChecks. Each test builds StartupSettings into a ServiceMetaConfig
 * and runs the checks on it. It then reads the code of the StartupException thrown, or -1 when
 * none is thrown. runChecks is expected to change the same meta config, for example the url and
 * monitorSession values.
 */
package agent.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.report.ServiceMetaConfig;
import app.telemetry2.AssetReader;
import app.telemetry2.ConfigParser;
import app.telemetry2.PreferenceStore;
import config.FeatureFlags;
import errors.StartupException;

@RunWith(RobolectricTestRunner.class)
public class StartupChecksTest {

    static final String APP_ID = "123e4567-e89b-12d3-a456-426614174000";
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants INTERNET before each test so the permission check, code 5, cannot hide the other
     * codes. The test for code 5 injects a predicate that denies every permission.
     */
    @Before
    public void installGrantsInternet() {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
    }

    StartupSettings.StartupSettingsBuilder settings(String url, String appId) {
        return StartupSettings.StartupSettingsBuilder.create().setReportUrl(url).setAppId(appId).setApplicationContext(app);
    }

    ServiceMetaConfig meta(StartupSettings.StartupSettingsBuilder builder) {
        return new ServiceMetaConfig(app, AgentJob.class, builder.build().toMap(), new FeatureFlags());
    }

    /**
     * -1 means runChecks returned without throwing. Any exception other than StartupException
     * propagates and fails the test.
     */
    int exclusionCode(StartupChecks checks) {
        try {
            checks.runChecks();
        } catch (StartupException e) {
            return e.getCode();
        }
        return -1;
    }

    int exclusionCode(StartupSettings.StartupSettingsBuilder builder) {
        return exclusionCode(new StartupChecks(app, meta(builder)));
    }

    @Test
    public void passingChecksJoinTheCuidOntoTheUrlAndDecideMonitoring() throws Exception {
        ServiceMetaConfig meta = meta(settings("http://localhost:9/r", APP_ID).setCuid("cu12"));
        new StartupChecks(app, meta).runChecks();
        // The CUID is expected to be joined to the report url as one more path segment, "/r"
        // becoming "/r/cu12".
        assertEquals("http://localhost:9/r/cu12", meta.getMetaValue("url"));
        assertEquals(Boolean.TRUE, meta.getMetaValue("monitorSession"));
    }

    @Test
    public void eachRuleExcludesWithItsCode() {
        assertEquals(3, exclusionCode(settings("not a url", APP_ID)));
        assertEquals(3, exclusionCode(settings("http://localhost:9/r", null)));
        assertEquals(3, exclusionCode(settings("http://localhost:9/r", "my-app")));
        // "ab1" is expected to fail with code 3, while "cu12" in the test above passes.
        assertEquals(3, exclusionCode(settings("http://localhost:9/r", APP_ID).setCuid("ab1")));
        assertEquals(8, exclusionCode(settings("http://localhost:9/r", APP_ID).setDropReplayPercent(100)));

        // The opt-out flag is stored in PreferenceStore, so it stays set across StartupChecks
        // instances. Resetting it to false is what lets the same settings pass (-1) on the next
        // line.
        new PreferenceStore(app).putBoolean("optOut", true);
        assertEquals(8, exclusionCode(settings("http://localhost:9/r", APP_ID)));
        new PreferenceStore(app).putBoolean("optOut", false);
        assertEquals(-1, exclusionCode(settings("http://localhost:9/r", APP_ID)));
    }

    @Test
    public void internetPermissionAndLocalConfigAreRequired() {
        ServiceMetaConfig meta = meta(settings("http://localhost:9/r", APP_ID));
        // The five-argument constructor injects the permission predicate, the config parser and
        // the asset reader. No configPath is set yet, so denying the permission is the only
        // failing rule here.
        assertEquals(5, exclusionCode(new StartupChecks(app, meta, permission -> false, ConfigParser.getInstance(), new AssetReader(app))));
        // Set on the shared meta, so both later checks read "missing.json": a missing asset is
        // expected to give code 6, and content that cannot be parsed code 7.
        meta.putMetaValue("configPath", "missing.json");
        assertEquals(6, exclusionCode(new StartupChecks(app, meta)));
        AssetReader badJson = new AssetReader(app) {
            @Override
            public String readAsset(String path) {
                return "{not json";
            }
        };
        assertEquals(7, exclusionCode(new StartupChecks(app, meta, permission -> true, ConfigParser.getInstance(), badJson)));
    }
}
