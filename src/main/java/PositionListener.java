/**
 * Receives a menu's new position.
 */
public interface PositionListener {
    void onPositionChanged(Menu menu, int x, int y);
}
