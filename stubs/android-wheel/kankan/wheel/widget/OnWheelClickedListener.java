// Stand-in for android-wheel's kankan.wheel.widget.OnWheelClickedListener (an old library project, served by no registry).
package kankan.wheel.widget;

public interface OnWheelClickedListener {
    void onItemClicked(WheelView wheel, int itemIndex);
}
