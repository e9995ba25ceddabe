// Stand-in for CameraX's UseCase (androidx.camera:camera-core): something bound to the camera
// through ProcessCameraProvider.bindToLifecycle.
package androidx.camera.core;

import androidx.annotation.RestrictTo;

public abstract class UseCase {

    private CameraSelector camera;

    /** Called by the camera provider, as in CameraX (library-internal). */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void bindToCamera(CameraSelector camera) {
        this.camera = camera;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void unbindFromCamera() {
        this.camera = null;
    }

    /** The camera this use case is bound to, or null. */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public CameraSelector getCamera() {
        return camera;
    }
}
