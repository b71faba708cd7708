package androidx.core.view;

/** Stand-in for androidx.core's ContentInfoCompat: wraps its Compat (e_2). */
public final class ContentInfoCompat {
    public final e_2 a;

    public ContentInfoCompat(e_2 a) {
        this.a = a;
    }
}
