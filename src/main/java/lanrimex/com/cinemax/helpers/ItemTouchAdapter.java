package lanrimex.com.cinemax.helpers;

/**
 * A list whose rows can be swiped away and dragged to another place.
 */
public interface ItemTouchAdapter {
    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
