/*
 * Stand-in for the DebugDrawer library (io.palaima.debugdrawer:debugdrawer). The version Maven
 * Central serves (0.8.0) keeps these lifecycle calls package-private and is built on the old
 * support library, so it cannot be called from the SDK's debug activity. It has only the members
 * the project calls.
 */
package io.palaima.debugdrawer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import io.palaima.debugdrawer.base.DebugModule;

import java.util.Arrays;
import java.util.List;

/**
 * The drawer of debug pages. It lays the pages' views one below the other in a panel over the
 * screen, closed (hidden) as a drawer starts. The host activity hands its lifecycle to it, and it
 * forwards each call to every page.
 */
public class DebugDrawer {

    private final List<DebugModule> modules;

    private DebugDrawer(Activity activity, List<DebugModule> modules) {
        this.modules = modules;
        LinearLayout pages = new LinearLayout(activity);
        pages.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (DebugModule module : modules) {
            pages.addView(module.onCreateView(inflater, pages));
        }
        ScrollView drawer = new ScrollView(activity);
        drawer.addView(pages);
        drawer.setVisibility(View.GONE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(drawer,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onStart() {
        for (DebugModule module : modules) {
            module.onStart();
        }
    }

    public void onResume() {
        for (DebugModule module : modules) {
            module.onResume();
        }
    }

    public void onPause() {
        for (DebugModule module : modules) {
            module.onPause();
        }
    }

    public void onStop() {
        for (DebugModule module : modules) {
            module.onStop();
        }
    }

    /** Builds the drawer of an activity from its pages. */
    public static class Builder {

        private final Activity activity;
        private List<DebugModule> modules = Arrays.asList();

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder modules(DebugModule... modules) {
            this.modules = Arrays.asList(modules);
            return this;
        }

        public DebugDrawer build() {
            return new DebugDrawer(activity, modules);
        }
    }
}
