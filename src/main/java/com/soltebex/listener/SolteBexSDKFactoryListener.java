package com.soltebex.listener;

/**
 * Told once the factory has its placements' configuration.
 */
public interface SolteBexSDKFactoryListener {
    void onSolteBexSDKFactoryDidFinishInitializing();
}
