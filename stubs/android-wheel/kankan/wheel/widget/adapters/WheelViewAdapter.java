// Stand-in for android-wheel's kankan.wheel.widget.adapters.WheelViewAdapter (an old library project, served by no registry).
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
    int getItemsCount();

    /** The text the wheel draws for the item. */
    CharSequence getItemText(int index);
}
