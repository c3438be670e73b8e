package androidx.recyclerview.widget;

/**
 * Snaps a paged RecyclerView to one page per fling, like PagerSnapHelper. It may be attached to a
 * list that already snaps (the RecyclerView inside a ViewPager2): it takes over that list's fling
 * handling instead of failing because a fling listener is already set.
 */
public class VivoPagerSnapHelper extends PagerSnapHelper {

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        if (recyclerView != null && recyclerView.getOnFlingListener() != this) {
            recyclerView.setOnFlingListener(null);
        }
        super.attachToRecyclerView(recyclerView);
    }
}
