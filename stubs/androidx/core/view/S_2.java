package androidx.core.view;

import java.util.WeakHashMap;

/** Stand-in for androidx.core's ViewCompat view-tag map (R8 name S_2). */
public final class S_2 {
    public static final WeakHashMap<Object, Object> a = new WeakHashMap<>();

    private S_2() {}
}
