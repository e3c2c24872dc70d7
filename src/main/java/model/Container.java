package model;

/**
 * The move mode of a shape: what dragging or clicking its handle does.
 */
public enum Container {
    MOVE,
    ROTATE_COCKWISE,
    ROTATE_UNCOCKWISE,
    SHEER
}
