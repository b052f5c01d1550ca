package util;

/**
 * Holds one value, for example the editor a dialog inserts into.
 */
public final class Box {
    public Object value;

    public Box(Object value) {
        this.value = value;
    }
}
