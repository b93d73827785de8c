/*
 * Stand-in for the DebugDrawer library (io.palaima.debugdrawer:debugdrawer). The version Maven
 * Central serves (0.8.0) keeps these lifecycle calls package-private and is built on the old
 * support library, so it cannot be called from the SDK's debug activity. It has only the members
 * the project calls.
 */
package io.palaima.debugdrawer;

/**
 * The drawer of debug pages. The host activity hands its lifecycle to it so the pages can start
 * and stop their work with the screen. This stand-in is built with no pages, so each call has
 * nothing to forward to.
 */
public class DebugDrawer {

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }
}
