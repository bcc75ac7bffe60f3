/*
 * Single-value enum; STREAM is the only mode there is.
 */
package com.mivorio.dev794332.app991582;

/** How the screens play remote tracks. */
public enum PlayerMode {
    STREAM
}
