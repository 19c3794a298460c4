/*
 * Checks the scheduling rules of ScheduledTaskManager and the UI dispatch of UiExecutorImpl by
 * driving them from worker threads and waiting on latches with five-second limits. The
 * expectations rest on counters and latches that the scheduled work updates. The manager is closed
 * after every test, so no repeating or delayed task outlives it. The UI test pumps the Robolectric
 * main looper by hand, because posted actions run only when that looper is idled.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import agent.core.MemoryPressureHandler;
import app.errors.TaskException;
import app.tasks.TaskScheduler.TaskType;

@RunWith(RobolectricTestRunner.class)
public class ScheduledTaskManagerTest {

    final ScheduledTaskManager manager = new ScheduledTaskManager();

    @After
    public void close() {
        manager.close();
    }

    @Test
    public void runsOnceAndRefusesASecondTaskOfTheSameTypeWhileRunning() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        manager.scheduleAfter(() -> {
            ran.countDown();
            // The first task blocks on release, so its type is still running when the second
            // schedule is attempted; awaitQuietly caps that block at five seconds.
            awaitQuietly(release);
        }, TaskType.Custom, false, 0);
        // Waiting for ran proves the task has started before the duplicate is tried, so the
        // TaskException comes from a running task and not from a race.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        try {
            manager.scheduleAfter(() -> { }, TaskType.Custom, false, 0);
            fail("second task of a running type");
        } catch (TaskException expected) {
            // one task per type
        }
        release.countDown();
        // Once release is counted down, awaitTasks waits for the Custom type to finish, and
        // scheduling the same type again is then expected to be accepted.
        manager.awaitTasks(5, TaskType.Custom);
        CountDownLatch again = new CountDownLatch(1);
        manager.scheduleAfter(again::countDown, TaskType.Custom, false, 0);
        assertTrue(again.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void repeatsUntilItsTypeIsCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        manager.scheduleRepeating(() -> {
            runs.incrementAndGet();
            three.countDown();
        }, TaskType.ProfileMemory, 0, 10);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        manager.cancelTask(TaskType.ProfileMemory);
        // The first sleep lets a run already in flight at cancellation finish; the count read
        // after it must then stay the same over a further 100 ms.
        Thread.sleep(50);
        int stopped = runs.get();
        Thread.sleep(100);
        assertEquals(stopped, runs.get());
    }

    @Test
    public void jobsWaitingForADelayedTaskLeaveThePoolToIt() throws Exception {
        CountDownLatch ran = new CountDownLatch(3);
        // The task waits 1000 ms before running, yet all three jobs queued behind it are expected
        // to complete within five seconds.
        manager.scheduleAfter(() -> { }, TaskType.Custom, false, 1000);
        for (int i = 0; i < 3; i++) {
            manager.runAfterTask(ran::countDown, TaskType.Custom);
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    /**
     * Wraps a Runnable as the SyncUiAction the executor accepts, so each test action can be
     * written as a lambda.
     */
    static UiExecutorImpl.SyncUiAction action(Runnable perform) {
        return new UiExecutorImpl.SyncUiAction() {
            @Override
            public void perform() {
                perform.run();
            }
        };
    }

    @Test
    public void uiActionsPostedFromAnotherThreadEachRunOnceAndOnlyAWaitedFailureThrows() throws Exception {
        UiExecutorImpl ui = new UiExecutorImpl(new MemoryPressureHandler(null));
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Exception> thrown = new AtomicReference<>();
        // two posts not waited for, both made before the UI thread runs either
        Thread poster = new Thread(() -> {
            ui.runOnUiThread(action(() -> ran.add("a")));
            // Nobody waits for this action, so its failure must not reach any caller; from the
            // poster, only "a" is expected in the list.
            ui.runOnUiThread(action(() -> { throw new IllegalStateException("b"); }));
        });
        poster.start();
        poster.join();
        Thread caller = new Thread(() -> {
            // Runs on its own thread because runOnUiThreadAndWait blocks until the main looper,
            // idled by the test thread below, runs the action.
            try {
                ui.runOnUiThreadAndWait(action(() -> ran.add("c")), 5000);
                ran.add("c returned");
                ui.runOnUiThreadAndWait(action(() -> { throw new IllegalStateException("d"); }), 5000);
            } catch (Exception e) {
                thrown.set(e);
            }
        });
        caller.start();
        // Idling every 10 ms runs whatever has been posted; the loop ends only when the caller
        // thread finishes, after its second wait returns or throws.
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The expected order is "a" from the poster, then "c" and "c returned"; of the two failing
        // actions, only the waited-for "d" surfaces, as a UiActionFailedException.
        assertEquals(Arrays.asList("a", "c", "c returned"), ran);
        assertTrue(thrown.get() instanceof UiActionFailedException);
    }

    /**
     * Waits up to five seconds and, if interrupted, restores the interrupt flag instead of
     * throwing, since it runs inside a Runnable.
     */
    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
