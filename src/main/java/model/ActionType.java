package model;

/**
 * What changed on a shape, reported to the slide through CanvasController.onItemChanged.
 */
public enum ActionType {
    TEXT,
    DELETE,
    PATH_MOVE,
    SIZE,
    STROKE,
    FILL,
    ROTATE
}
