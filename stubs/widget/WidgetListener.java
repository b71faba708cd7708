package widget;

/** Stand-in for a widget state/scroll listener. */
public interface WidgetListener {
    void onStateChanged(int state);

    void onFlagChanged(int flag);

    void onOffsetChanged(int position, float offset);
}
