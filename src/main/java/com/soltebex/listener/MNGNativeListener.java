package com.soltebex.listener;

import com.soltebex.MNGNativeObject;

/**
 * Told of the outcome of a native ad request.
 */
public interface MNGNativeListener {
    void nativeObjectDidLoad(MNGNativeObject nativeObject);

    void nativeObjectDidFail(Exception exception);
}
