/*
 * Narrows the return type of each inherited builder method shown here to GlideRequestOptions.
 * Every override passes its arguments unchanged to the RequestOptions version and casts the
 * result, so chained calls keep this type without casts at the call site. No state is added, so
 * all option values live in the superclass. Each cast holds only while the superclass returns an
 * instance of this class.
 */
package app.ui.base;

import android.content.res.Resources;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Request options whose builder calls return this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Same pattern as every override below: delegate to super with the same argument, then cast.
     * If super ever returned another options type, a ClassCastException would surface here.
     */
    @Override
    public GlideRequestOptions U(int value) {
        return (GlideRequestOptions) super.U(value);
    }

    @Override
    public GlideRequestOptions V(com.bumptech.glide.Priority value) {
        return (GlideRequestOptions) super.V(value);
    }

    @Override
    public GlideRequestOptions b0(com.bumptech.glide.load.Option key, Object value) {
        return (GlideRequestOptions) super.b0(key, value);
    }

    @Override
    public GlideRequestOptions c0(com.bumptech.glide.load.Key value) {
        return (GlideRequestOptions) super.c0(value);
    }

    @Override
    public GlideRequestOptions d0(float value) {
        return (GlideRequestOptions) super.d0(value);
    }

    @Override
    public GlideRequestOptions e0(boolean value) {
        return (GlideRequestOptions) super.e0(value);
    }

    @Override
    public GlideRequestOptions f0(Resources.Theme theme) {
        return (GlideRequestOptions) super.f0(theme);
    }

    @Override
    public GlideRequestOptions h0(com.bumptech.glide.load.Transformation value) {
        return (GlideRequestOptions) super.h0(value);
    }

    @Override
    public GlideRequestOptions k0(boolean value) {
        return (GlideRequestOptions) super.k0(value);
    }

    /**
     * a takes any BaseRequestOptions as its argument, yet the result is still cast to this class,
     * not to the type of the argument.
     */
    @Override
    public GlideRequestOptions a(BaseRequestOptions other) {
        return (GlideRequestOptions) super.a(other);
    }

    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    /**
     * Copies through super.clone and casts like the other overrides, so callers get a
     * GlideRequestOptions copy without casting it themselves.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions d(Class type) {
        return (GlideRequestOptions) super.d(type);
    }

    @Override
    public GlideRequestOptions e(com.bumptech.glide.load.engine.DiskCacheStrategy value) {
        return (GlideRequestOptions) super.e(value);
    }

    @Override
    public GlideRequestOptions f(DownsampleStrategy value) {
        return (GlideRequestOptions) super.f(value);
    }

    @Override
    public GlideRequestOptions h(DecodeFormat value) {
        return (GlideRequestOptions) super.h(value);
    }

    @Override
    public GlideRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    /**
     * T is the only override here with two parameters, and both ints are passed on in the same
     * order.
     */
    @Override
    public GlideRequestOptions T(int first, int second) {
        return (GlideRequestOptions) super.T(first, second);
    }
}
