/*
 * Checks hasPermissions against the Robolectric application's granted set: a permission starts out
 * denied, reads as present once granted, and a request naming one granted and one ungranted
 * permission reads as missing.
 */
package com.velritia.collage.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    @Test
    public void aDeniedPermissionIsMissingAndAGrantedOneIsPresent() {
        Application app = RuntimeEnvironment.getApplication();

        assertFalse(PermissionUtils.hasPermissions(app, Manifest.permission.CAMERA));

        // Granting goes through the shadow application, whose granted set the context's permission
        // checks consult under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtils.hasPermissions(app, Manifest.permission.CAMERA));
        // All of them must be granted.
        assertFalse(PermissionUtils.hasPermissions(app, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES));
    }
}
