package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import agent.core.JobRequestHandler;
import analytics.store.EventStoreFactory;
import app.events.BaseEvent;
import app.events.BatchLimits;
import app.events.EventImpl;
import app.events.ParcelableEvent;
import com.soltefen.mobile.SoltefenService;
import report.standin.ReportServer;
import results.RequestResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeptJobWork.class)
public class UploadPathTest {

    ReportServer server;
    UploadExample.Parts parts;

    @Before
    public void setUp() throws Exception {
        server = new ReportServer();
        parts = new UploadExample.Parts(server.start());
    }

    @After
    public void tearDown() {
        parts.report.stop();
        server.stop();
    }

    int storedEvents() {
        int count = 0;
        for (String session : new EventStoreFactory(parts.app).createStore().getSessionIds()) {
            count += new EventStoreFactory(parts.app).createStore().getEvents(session).size();
        }
        return count;
    }

    @Test
    public void queuedEventsReachTheServerAndTheResultComesBack() throws Exception {
        parts.addEvents(2);
        UploadExample.dispatch(parts);
        assertEquals(4, server.requests.size());
        assertEquals(200, server.requests.get(1).status);
        assertTrue(server.requests.get(1).bodyText().contains("\"domEvent\""));
        assertEquals(parts.data.getSessionId(), parts.data.getHeaders().get("session"));
        assertEquals(1, parts.clse.size());
        assertEquals(parts.clse.get(0), parts.data.getAppVersion());
        assertTrue(parts.queue.nextEvents().isEmpty());
    }

    @Test
    public void eventsFailedWhileTheServerIsDownAreStoredAndSentNextTime() throws Exception {
        int port = server.port();
        server.stop();
        parts.addEvents(2);
        UploadExample.dispatch(parts);
        assertEquals(2, storedEvents());
        server.start(port);
        UploadExample.dispatch(parts);
        assertEquals(4, server.requests.size());
    }

    @Test
    public void soltefenServiceUploadsABatchIntent() throws Exception {
        parts.addEvents(1);
        ArrayList<Parcelable> events = new ArrayList<>();
        for (BaseEvent event : parts.queue.nextEvents()) {
            events.add(new ParcelableEvent((EventImpl) event));
        }
        List<Bundle> results = new ArrayList<>();
        Intent intent = new Intent(parts.app, SoltefenService.class)
                .putExtra("Request", 0)
                .putExtra("agentMetadata", parts.data)
                .putParcelableArrayListExtra("events", events)
                .putExtra("receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle bundle) {
                        results.add(bundle);
                    }
                });
        Robolectric.buildService(SoltefenService.class, intent).create().startCommand(0, 1);
        UploadExample.waitFor(() -> !results.isEmpty());
        assertTrue(results.get(0).getBoolean("result"));
        assertEquals(1, results.get(0).getInt("completedEvents"));
        assertEquals(2, server.requests.size());
    }

    @Test
    public void inProcessTransportHandsTheBatchOverWithoutTheJobService() throws Exception {
        parts.report.transport = new AsyncStorageWriter();
        parts.report.useRpc = false;
        parts.addEvents(1);
        parts.loop.run();
        UploadExample.waitFor(() -> !parts.loop.inFlight.get());
        assertTrue(KeptJobWork.take().isEmpty());
        assertEquals(2, server.requests.size());
        assertEquals(null, ServiceRequest.pendingItems);
    }

    @Test
    public void batchesAreCutAtTheByteLimit() throws Exception {
        parts.queue.batchSizeLimit = BatchLimits.of(1);
        parts.addEvents(2);
        UploadExample.dispatch(parts);
        assertEquals(2, server.requests.size());
        UploadExample.dispatch(parts);
        assertEquals(4, server.requests.size());
    }

    @Test
    public void anErrorAnswerFailsTheRequestAndStoresItsEvents() throws Exception {
        parts.addEvents(2);
        List<BaseEvent> events = new ArrayList<>(parts.queue.nextEvents());
        // no such report path on the server: 404
        parts.data.setName(server.url() + "/nowhere/x");
        RequestResult result = RequestRouterImpl.create(parts.app, parts.data).handle(new ServiceRequest<>(0, events));
        assertFalse(result.isSuccess());
        assertEquals(0, result.getCompletedEvents());
        assertEquals(404, server.requests.get(0).status);
        assertEquals(2, storedEvents());
    }

    @Test
    public void configurationIsFetchedFromTheServer() throws Exception {
        List<String> got = new ArrayList<>();
        ConfigFetcher.FetchCallback callback = new ConfigFetcher.FetchCallback() {
            @Override
            public void onResult(boolean success, String config) {
                got.add(success + " " + config);
            }

            @Override
            public void onError(Throwable e) {
                got.add("error " + e);
            }
        };
        new ConfigFetcher().fetchConfig(callback, new HttpUploadClient(parts.data, null));
        UploadExample.waitFor(() -> got.size() == 1);
        org.json.JSONObject config = new org.json.JSONObject(got.get(0).substring(5));
        assertTrue(config.getBoolean("monitorSession"));
        assertEquals(UploadExample.APP_ID, config.getString("customerId"));
        assertEquals("GET", server.requests.get(0).method);
        server.stop();
        new ConfigFetcher().fetchConfig(callback, new HttpUploadClient(parts.data, null));
        UploadExample.waitFor(() -> got.size() == 2);
        assertTrue(got.get(1).startsWith("false "));
        server.start();
    }

    @Test
    public void theResultBundleIsReadBack() {
        List<EventManager.ValueLookup> got = new ArrayList<>();
        parts.report.registerCallback(0, new EventManager.ResultCallback() {
            @Override
            public void onResult(EventManager.ValueLookup result) {
                got.add(result);
            }

            @Override
            public void onFailure(Throwable throwable) {
            }
        });
        new JobRequestHandler(parts.app).sendResult(parts.report.resultReceiver, new RequestResult(true, 3, 900, 5),
                Collections.singletonMap("t", "1"), Collections.singletonMap("a", "2"), "clse-1", 0);
        UploadExample.waitFor(() -> !got.isEmpty());
        assertTrue(got.get(0).hasKey("completedEvents"));
        assertFalse(got.get(0).hasKey("securityBreach"));
        assertEquals(3, got.get(0).getInt("completedEvents"));
        assertEquals("1", parts.data.getHeaders().get("t"));
        assertEquals("2", parts.data.getParams().get("a"));
        assertEquals("clse-1", parts.data.getAppVersion());
        assertEquals(Collections.singletonList("clse-1"), parts.clse);
    }
}
