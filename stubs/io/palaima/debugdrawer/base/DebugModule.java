/*
 * Stand-in for the DebugDrawer library (io.palaima.debugdrawer:debugdrawer), see DebugDrawer: the
 * page type its drawer holds, with only the members the project's pages have.
 */
package io.palaima.debugdrawer.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the debug drawer. The drawer asks it for its view once and hands it the drawer's
 * and the screen's lifecycle.
 */
public interface DebugModule {

    View onCreateView(LayoutInflater inflater, ViewGroup parent);

    void onOpened();

    void onClosed();

    void onResume();

    void onPause();

    void onStart();

    void onStop();
}
