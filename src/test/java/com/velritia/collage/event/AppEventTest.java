package com.velritia.collage.event;

import static org.junit.Assert.assertEquals;

import app.rxutils.bus.RxBus;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppEventTest {

    @Test
    public void removeAdPurchasePostedByOneScreenReachesTheListsListeningElsewhere() {
        // Purchase screens posted through EventBus/AppEventBus/AppEventDispatcher and the filter and
        // font lists listened on EventBus: all of them are now the one RxBus instance.
        List<String> received = new ArrayList<>();
        Disposable listener = RxBus.getInstance().toObservable(AppEvent.class)
                .subscribe(event -> received.add(event.name));

        RxBus.getInstance().post("not an app event");
        RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
        listener.dispose();

        assertEquals(List.of("APP_EVENT_PURCHASE_REMOVE_AD"), received);
    }
}
