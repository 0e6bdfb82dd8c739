// Stand-in for android-wheel's kankan.wheel.widget.OnWheelScrollListener (an old library project, served by no registry).
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
