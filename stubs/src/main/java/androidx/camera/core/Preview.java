// Stand-in for CameraX's Preview (androidx.camera:camera-core). There is no camera device on a
// host JVM, so no frames reach the surface provider; the settings are only kept.
package androidx.camera.core;

public final class Preview extends UseCase {

    /** Where preview frames go (a PreviewView's provider). */
    public interface SurfaceProvider {
    }

    private final int targetAspectRatio;
    private final int targetRotation;
    private SurfaceProvider surfaceProvider;

    private Preview(Builder builder) {
        this.targetAspectRatio = builder.targetAspectRatio;
        this.targetRotation = builder.targetRotation;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        private int targetAspectRatio;
        private int targetRotation;

        /** AspectRatio.RATIO_4_3 (0) or RATIO_16_9 (1). */
        public Builder setTargetAspectRatio(int aspectRatio) {
            this.targetAspectRatio = aspectRatio;
            return this;
        }

        /** A Surface.ROTATION_* value. */
        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(this);
        }
    }
}
