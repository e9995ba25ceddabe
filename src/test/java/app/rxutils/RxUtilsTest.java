/*
 * Tests two parts of the Rx utilities. The event bus hands each posted object only to observers of
 * its class. A use case built with JobExecutor and UiThread does its work on another thread and
 * delivers the result on the main looper. The second test polls, because the result comes from
 * that other thread.
 */
package app.rxutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.rxutils.bus.RxBus;
import app.rxutils.usecase.UseCase;
import app.rxutils.usecase.executor.impl.JobExecutor;
import app.rxutils.usecase.executor.impl.UiThread;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxUtilsTest {

    @Test
    public void busHandsAnEventOnlyToSubscribersOfItsType() {
        RxBus bus = new RxBus();
        List<String> strings = new ArrayList<>();
        List<Integer> ints = new ArrayList<>();
        // Delivery is checked right after post, with no looper idling, so the bus must deliver on
        // the posting thread during the call.
        bus.toObservable(String.class).subscribe(strings::add);
        bus.toObservable(Integer.class).subscribe(ints::add);

        bus.post("saved");
        bus.post(7);

        assertEquals(List.of("saved"), strings);
        assertEquals(List.of(7), ints);
    }

    @Test
    public void useCaseRunsOffTheMainThreadAndDeliversOnIt() throws Exception {
        List<String> threads = new ArrayList<>();
        List<Integer> results = new ArrayList<>();
        // Squares its input, and the callable records the name of the thread it runs on for the
        // last check.
        UseCase<Integer, Integer> square = new UseCase<Integer, Integer>(new JobExecutor(), new UiThread()) {
            @Override
            protected Observable<Integer> buildUseCaseObservable(Integer n) {
                return Observable.fromCallable(() -> {
                    threads.add(Thread.currentThread().getName());
                    return n * n;
                });
            }
        };
        square.execute(new DisposableObserver<Integer>() {
            @Override public void onNext(Integer value) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                results.add(value);
            }
            @Override public void onError(Throwable e) { }
            @Override public void onComplete() { }
        }, 6);

        // Waits up to 50 rounds of 20 ms, about one second, idling the main looper each round so
        // that a result posted there is delivered.
        for (int i = 0; i < 50 && results.isEmpty(); i++) {
            TimeUnit.MILLISECONDS.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 6 squared gives 36, delivered once.
        assertEquals(List.of(36), results);
        // The callable ran on a thread whose name starts with "android_", which the test takes as
        // proof that the work left the test's own thread.
        assertTrue(threads.get(0).startsWith("android_"));
    }
}
