package transformer;

/**
 * The page transformations the card pager can use.
 */
public enum TransformType {
    /** The card on screen at full size, its neighbours shrinking as they move away. */
    SCALE
}
