/*
 * Configures an Android ImageDecoder once an image's header has been read, using Glide decode
 * options captured when the listener is built. The constructor copies the requested size, decode
 * format, downsample strategy, hardware permission and preferred colour space from the Options.
 * onHeaderDecoded then uses those values with the header's real size and colour space to choose
 * the allocator, memory policy, partial-image handling, output size and target colour space. No
 * state changes after construction.
 */
package app.imagedecode;

import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.PreferredColorSpace;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;

public final class HeaderDecodedListener implements ImageDecoder.OnHeaderDecodedListener {
    private final int width;
    private final int height;
    private final DecodeFormat preferredFormat;
    private final DownsampleStrategy sizeStrategy;
    private final boolean allowHardware;
    private final PreferredColorSpace colorProfile;
    private final HardwareConfigState hardwareChecker = HardwareConfigState.getInstance();

    public HeaderDecodedListener(int width, int height, Options options) {
        this.width = width;
        this.height = height;
        preferredFormat = options.get(Downsampler.DECODE_FORMAT);
        sizeStrategy = options.get(DownsampleStrategy.OPTION);
        // The null check guards the Boolean unboxing, so an unset option counts as false and does
        // not throw.
        allowHardware = options.get(Downsampler.ALLOW_HARDWARE_CONFIG) != null && options.get(Downsampler.ALLOW_HARDWARE_CONFIG);
        colorProfile = options.get(Downsampler.PREFERRED_COLOR_SPACE);
    }

    @Override
    public void onHeaderDecoded(@NonNull ImageDecoder decoder,
            @NonNull ImageDecoder.ImageInfo info,
            @NonNull ImageDecoder.Source source) {
        // Hardware bitmaps are used only when Glide's shared HardwareConfigState allows them for
        // the requested size and allowHardware is true; otherwise pixels go to ordinary memory.
        if (hardwareChecker.isHardwareConfigAllowed(width, height, allowHardware, false)) {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_HARDWARE);
        } else {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
        }

        // Asking for RGB_565 becomes the low-RAM memory policy, which lets the decoder pick a
        // smaller pixel configuration.
        if (preferredFormat == DecodeFormat.PREFER_RGB_565) {
            decoder.setMemorySizePolicy(ImageDecoder.MEMORY_POLICY_LOW_RAM);
        }

        // Returning false makes the decoder fail with an exception rather than hand back a partly
        // filled bitmap.
        decoder.setOnPartialImageListener(new ImageDecoder.OnPartialImageListener() {
            @Override
            public boolean onPartialImage(@NonNull ImageDecoder.DecodeException e) {
                // Treat partial images as malformed.
                return false;
            }
        });

        // Integer.MIN_VALUE stands for the image's own dimension.
        Size size = info.getSize();
        int targetWidth = width == Integer.MIN_VALUE ? size.getWidth() : width;
        int targetHeight = height == Integer.MIN_VALUE ? size.getHeight() : height;
        // The strategy gives the scale from the header size and the target size, and both sides
        // are scaled by it and rounded. For example, a 4000x3000 header with a 1000x1000 request
        // and a returned factor of 0.25 gives a target of 1000x750.
        float scaleFactor = sizeStrategy.getScaleFactor(size.getWidth(), size.getHeight(), targetWidth, targetHeight);
        int resizedWidth = Math.round(size.getWidth() * scaleFactor);
        int resizedHeight = Math.round(size.getHeight() * scaleFactor);
        if (Log.isLoggable("ImageDecoder", Log.VERBOSE)) {
            size.getWidth();
            size.getHeight();
        }
        decoder.setTargetSize(resizedWidth, resizedHeight);

        // With no preferred colour space the decoder keeps its default colour handling.
        if (colorProfile != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Display P3 is chosen only when it was requested and the source is wide gamut. A
                // wide-gamut source with an sRGB preference, or a narrow-gamut source with a P3
                // preference, both decode to sRGB.
                ColorSpace.Named namedColorSpace = colorProfile == PreferredColorSpace.DISPLAY_P3
                        && info.getColorSpace() != null
                        && info.getColorSpace().isWideGamut()
                        ? ColorSpace.Named.DISPLAY_P3 : ColorSpace.Named.SRGB;
                decoder.setTargetColorSpace(ColorSpace.get(namedColorSpace));
            } else {
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            }
        }
    }
}
