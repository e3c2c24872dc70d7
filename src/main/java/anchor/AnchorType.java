package anchor;

/**
 * The kinds of handle a shape has: its center, and a line's two ends.
 */
public enum AnchorType {
    CENTER,
    START,
    END
}
