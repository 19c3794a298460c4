/*
 * Drives the upload path of a session that UploadExample.start opens, with the module listening
 * for ClseUpdated before the start. Tests run the dispatch loop and read what the test server
 * received, counted per session id. The KeptJobWork shadow keeps job work intents, so a test can
 * run the batch intent in a service by hand. Kept batches are checked through the event store or
 * the recorder's pending batch.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import agent.core.Agent;
import agent.core.AgentBase;
import agent.core.AgentJob;
import analytics.store.EventStoreFactory;
import com.soltefen.mobile.SoltefenService;
import sdk.StoryboardHost;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptJobWork.class)
public class UploadPathTest {

    StoryboardHost host;
    AgentBase root;

    @Before
    public void setUp() throws Exception {
        host = new StoryboardHost();
        // Registered before the session starts so that the ClseUpdated event sent during the
        // upload reaches the JS side.
        host.module.addListener("ClseUpdated");
        root = UploadExample.start(host);
    }

    @After
    public void tearDown() {
        host.module.stop();
        host.server.stop();
    }

    /** Every upload the stand-in took carried the session's id. */
    void assertUploads(int count) {
        // server.uploads maps session id to count; equality with a singleton map also rules out
        // uploads under any other session.
        assertEquals(Collections.singletonMap(Agent.getSessionId(), count), host.server.uploads);
    }

    @Test
    public void queuedEventsAreUploadedWithTheSessionIdAndTheClseReachesJs() throws Exception {
        // A null payload still queues the custom event that the upload counts.
        host.module.reportEvent("purchase", null);
        UploadExample.dispatch(root);
        // the tap's Activity and Tap events (snapshot and metadata each) and the purchase
        assertUploads(5);
        // The clse is a name-based UUID over "clse:" plus the session id in UTF-8, so the expected
        // value is rebuilt the same way.
        String clse = UUID.nameUUIDFromBytes(("clse:" + Agent.getSessionId()).getBytes(StandardCharsets.UTF_8)).toString();
        assertEquals("{message={clse=" + clse + "}}", UploadExample.jsEvent(host, "ClseUpdated"));
    }

    @Test
    public void aBatchThatFailsIsStoredAndSentOnTheNextRun() throws Exception {
        // an error answer (no such report path on the stand-in: 404), then the stand-in stopped
        String url = root.requestData.getReportUrl();
        // The extra path makes the server answer 404, so the batch is not taken.
        root.requestData.setReportUrl(url + "/nowhere/x");
        UploadExample.dispatch(root);
        assertEquals(404, host.server.requests.get(1).status);
        root.requestData.setReportUrl(url);
        int port = host.server.port();
        // The port is kept so that the server can come back on the same URL. While it is down, the
        // next dispatch fails and the session's two events stay in the event store.
        host.server.stop();
        UploadExample.dispatch(root);
        assertEquals(2, new EventStoreFactory(host.activity).createStore().getEvents(Agent.getSessionId()).size());
        host.server.start(port);
        UploadExample.dispatch(root);
        // Once the server is back, the stored events go up with the rest, four uploads in all.
        assertUploads(4);
    }

    @Test
    public void inProcessTransportHandsTheBatchOverWithoutTheJobService() throws Exception {
        // With AsyncStorageWriter as transport, the batch is sent in process, so no job work
        // intent is kept.
        root.reportService.transport = new AsyncStorageWriter();
        root.dispatchLoop.run();
        // inFlight clears when the send ends; waiting on it keeps the asserts from running before
        // the worker is done.
        UploadExample.waitFor(() -> !root.dispatchLoop.inFlight.get());
        assertTrue(KeptJobWork.take().isEmpty());
        assertUploads(4);
    }

    @Test
    public void soltefenServiceRunsTheBatchIntent() throws Exception {
        root.dispatchLoop.run();
        // The kept intent runs in SoltefenService; after the upload, the recorder holds no pending
        // batch.
        Robolectric.buildService(SoltefenService.class, KeptJobWork.take().get(0)).create().startCommand(0, 1);
        UploadExample.waitFor(() -> !root.dispatchLoop.inFlight.get());
        assertUploads(4);
        assertNull(root.recorder.getPendingBatch());
    }

    @Test
    public void aBatchIntentWithoutItsSessionFailsAndTheBatchStaysForTheNextRun() throws Exception {
        root.dispatchLoop.run();
        Intent intent = KeptJobWork.take().get(0);
        // Without its session extra, AgentJob does not send the batch, so it stays pending for the
        // next run.
        intent.removeExtra("session");
        Robolectric.buildService(AgentJob.class).create().get().onHandleWork(intent);
        UploadExample.waitFor(() -> !root.dispatchLoop.inFlight.get());
        assertNotNull(root.recorder.getPendingBatch());
    }
}
