// Stand-in for CameraX's CameraState (androidx.camera:camera-core), a camera device's state; the
// app only declares a field of this type.
package androidx.camera.core;

public abstract class CameraState {
}
