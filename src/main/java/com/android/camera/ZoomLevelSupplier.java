package com.android.camera;

import supplier.ValueSupplier;

/**
 * The module's zoomValue is read on every get call, so later changes to it are always seen.
 */
class ZoomLevelSupplier implements ValueSupplier<Float> {
    final CaptureModule module;

    ZoomLevelSupplier(CaptureModule module) {
        this.module = module;
    }

    @Override
    public Float get() {
        return this.module.zoomValue;
    }
}
