package collection;

/**
 * Index shared by a parcel reader and the readers it forks.
 */
public class PositionIndex {
}
