package coordinator;

import android.view.ViewGroup;

/** Stand-in for CoordinatorLayout.LayoutParams. */
public class ChildLayoutParams extends ViewGroup.LayoutParams {
    public ChildLayoutParams(int width, int height) {
        super(width, height);
    }
}
