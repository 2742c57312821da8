/**
 * Hears a menu's keys: the selected index, and the key's bit (64 confirm, 128 cancel, 4 and 8
 * left and right).
 */
public interface PositionListener {
    void onPositionChanged(Menu menu, int index, int key);
}
