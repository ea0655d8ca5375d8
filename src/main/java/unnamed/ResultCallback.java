package unnamed;

/**
 * Callback receiving an Item together with an int value.
 */
public interface ResultCallback {
    void onResult(Item item, int i);
}
