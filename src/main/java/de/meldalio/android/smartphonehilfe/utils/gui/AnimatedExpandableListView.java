package de.meldalio.android.smartphonehilfe.utils.gui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ExpandableListView whose groups can open and close with an animation.
 *
 * While a group animates, its adapter reports a single child: a stand-in view that draws the
 * group's real child views one below the other and whose height runs from 0 to their total
 * height (expand) or back to 0 (collapse). When the animation ends, the real children return, and
 * a collapsing group is collapsed for real. The animation needs an AnimatedExpandableListAdapter;
 * with any other adapter, and for groups whose header is not on screen, groups open and close at
 * once.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION_MS = 300;

    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            this.adapter = (AnimatedExpandableListAdapter) adapter;
            this.adapter.listView = this;
        } else {
            this.adapter = null;
        }
    }

    /**
     * @return true if the group was expanded, false if it already was
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        if (adapter == null || isGroupExpanded(groupPosition) || !isGroupHeaderVisible(groupPosition)) {
            return expandGroup(groupPosition);
        }
        // A header at the bottom edge leaves no room to show the children growing.
        View header = getChildAt(getGroupFlatPosition(groupPosition) - getFirstVisiblePosition());
        if (header == null || header.getBottom() >= getHeight() - getPaddingBottom()) {
            return expandGroup(groupPosition);
        }
        adapter.startGroupAnimation(groupPosition, true);
        return expandGroup(groupPosition);
    }

    /**
     * The group is collapsed for real when the animation ends.
     *
     * @return true if the group is or will be collapsed, false if it was not expanded
     */
    public boolean collapseGroupWithAnimation(int groupPosition) {
        if (!isGroupExpanded(groupPosition)) {
            return false;
        }
        // Without a child on screen there is nothing to show shrinking.
        if (adapter == null || !isGroupHeaderVisible(groupPosition)
                || getGroupFlatPosition(groupPosition) >= getLastVisiblePosition()) {
            return collapseGroup(groupPosition);
        }
        adapter.startGroupAnimation(groupPosition, false);
        adapter.notifyDataSetChanged();
        return true;
    }

    private int getGroupFlatPosition(int groupPosition) {
        return getFlatListPosition(getPackedPositionForGroup(groupPosition));
    }

    private boolean isGroupHeaderVisible(int groupPosition) {
        int flatPosition = getGroupFlatPosition(groupPosition);
        return getChildCount() > 0 && flatPosition >= getFirstVisiblePosition() && flatPosition <= getLastVisiblePosition();
    }

    /**
     * Adapter for AnimatedExpandableListView. Subclasses give their children through
     * getRealChildrenCount and getRealChildView; getChildrenCount and getChildView belong to the
     * animation.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private final SparseArray<GroupAnimation> groupAnimations = new SparseArray<>();
        private AnimatedExpandableListView listView;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final int getChildrenCount(int groupPosition) {
            return groupAnimations.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            GroupAnimation animation = groupAnimations.get(groupPosition);
            if (animation != null) {
                return animation.getView(parent);
            }
            // A stand-in view left over from an animation is no view of the subclass.
            return getRealChildView(groupPosition, childPosition, isLastChild,
                    convertView instanceof AnimationView ? null : convertView, parent);
        }

        private void startGroupAnimation(int groupPosition, boolean expanding) {
            GroupAnimation previous = groupAnimations.get(groupPosition);
            if (previous != null) {
                previous.cancel();
            }
            groupAnimations.put(groupPosition, new GroupAnimation(groupPosition, expanding));
        }

        private final class GroupAnimation {
            private final int groupPosition;
            private final boolean expanding;
            private AnimationView view;
            private ValueAnimator animator;

            GroupAnimation(int groupPosition, boolean expanding) {
                this.groupPosition = groupPosition;
                this.expanding = expanding;
            }

            /**
             * The stand-in view is built and its animation started on the first call; later
             * layout passes get the same view.
             */
            View getView(ViewGroup parent) {
                if (view != null) {
                    return view;
                }
                view = new AnimationView(parent.getContext());
                int fullHeight = view.addRealChildViews(AnimatedExpandableListAdapter.this, groupPosition, parent);
                int startHeight = expanding ? 0 : fullHeight;
                int endHeight = expanding ? fullHeight : 0;
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, startHeight));

                animator = ValueAnimator.ofInt(startHeight, endHeight);
                animator.setDuration(ANIMATION_DURATION_MS);
                animator.addUpdateListener(a -> {
                    view.getLayoutParams().height = (int) a.getAnimatedValue();
                    view.requestLayout();
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        // Posted, so the list is not changed inside the animation callback.
                        parent.post(GroupAnimation.this::finish);
                    }
                });
                animator.start();
                return view;
            }

            private void finish() {
                if (groupAnimations.get(groupPosition) != this) {
                    return;
                }
                groupAnimations.remove(groupPosition);
                if (!expanding && listView != null) {
                    listView.collapseGroup(groupPosition);
                }
                notifyDataSetChanged();
            }

            private void cancel() {
                if (animator != null) {
                    animator.removeAllListeners();
                    animator.removeAllUpdateListeners();
                    animator.cancel();
                }
            }
        }
    }

    /**
     * Draws the real child views of a group one below the other, cut off at its own height.
     */
    private static final class AnimationView extends View {

        private final List<View> childViews = new ArrayList<>();
        private int dividerHeight;

        AnimationView(Context context) {
            super(context);
        }

        /**
         * Measures and lays out the group's real child views at the list's width. Children that
         * would start below the list's height are left out, as they never come into view.
         *
         * @return the height of the views taken, with the dividers between them
         */
        int addRealChildViews(AnimatedExpandableListAdapter adapter, int groupPosition, ViewGroup parent) {
            dividerHeight = parent instanceof ExpandableListView ? ((ExpandableListView) parent).getDividerHeight() : 0;
            int width = Math.max(0, parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
            int maxHeight = parent.getHeight();
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int count = adapter.getRealChildrenCount(groupPosition);
            int totalHeight = 0;
            for (int i = 0; i < count && totalHeight < maxHeight; i++) {
                View child = adapter.getRealChildView(groupPosition, i, i == count - 1, null, parent);
                if (child == null) {
                    continue;
                }
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                int heightSpec = lp != null && lp.height > 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(widthSpec, heightSpec);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                if (!childViews.isEmpty()) {
                    totalHeight += dividerHeight;
                }
                totalHeight += child.getMeasuredHeight();
                childViews.add(child);
            }
            return totalHeight;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int saveCount = canvas.save();
            canvas.clipRect(0, 0, getWidth(), getHeight());
            for (View child : childViews) {
                child.draw(canvas);
                canvas.translate(0, child.getHeight() + dividerHeight);
            }
            canvas.restoreToCount(saveCount);
        }
    }
}
