/*
 * Checks that Robolectric starts the App class as the application, that App's instance and app
 * context are that same object, and that App.isEnabled is true once it starts.
 */
package com.velritia.collage;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theManifestsApplicationStartsAndServesAsTheAppContext() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        assertSame(App.getInstance(), App.getAppContext());
        assertTrue(App.isEnabled);
    }
}
