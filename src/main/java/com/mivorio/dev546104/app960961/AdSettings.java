/*
 * Holds only the ad-position enum; the private constructor blocks instances.
 */
package com.mivorio.dev546104.app960961;

/**
 * Where on a screen an ad goes.
 */
final class AdSettings {
    private AdSettings() {
    }

    enum AdPosition {
        CONTENT
    }
}
