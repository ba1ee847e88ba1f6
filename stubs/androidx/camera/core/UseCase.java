// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves at a version
// whose resources aapt 1 takes. This machine has no camera: use cases can be built but never bound.
package androidx.camera.core;

public abstract class UseCase {
}
