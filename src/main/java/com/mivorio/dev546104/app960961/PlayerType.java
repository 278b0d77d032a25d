/*
 * Two player types; PodcastPreferences falls back to STREAM when none is stored.
 */
package com.mivorio.dev546104.app960961;

/**
 * How remote tracks are played: streamed from their address, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
