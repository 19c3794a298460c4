package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
            awaitQuietly(release);
        }, TaskType.Custom, false, 0);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        try {
            manager.scheduleAfter(() -> { }, TaskType.Custom, false, 0);
            fail("second task of a running type");
        } catch (TaskException expected) {
            // one task per type
        }
        release.countDown();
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
        Thread.sleep(50);
        int stopped = runs.get();
        Thread.sleep(100);
        assertEquals(stopped, runs.get());
    }

    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
