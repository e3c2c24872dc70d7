package model;

/**
 * The move mode of a shape: what dragging or clicking its handle does.
 */
public enum MoveMode {
    /**
     * Spelled as they stand; name() and ordinal() follow these declarations.
     */
    MOVE,
    ROTATE_COCKWISE,
    ROTATE_UNCOCKWISE,
    SHEER
}
