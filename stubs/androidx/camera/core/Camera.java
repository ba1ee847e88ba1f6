// Stand-in for CameraX Camera (androidx.camera:camera-core).
package androidx.camera.core;

public interface Camera {
}
