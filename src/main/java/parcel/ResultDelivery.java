package parcel;

import collection.PositionIndex;

/**
 * Base of a keyed parcel reader/writer; forks share the three indexes.
 */
public abstract class ResultDelivery {

    protected final PositionIndex mZorderIndex;
    protected final PositionIndex mFragmentIndex;
    protected final PositionIndex mNodeTypeIndex;

    protected ResultDelivery(final PositionIndex zorderIndex, final PositionIndex fragmentIndex,
                             final PositionIndex nodeTypeIndex) {
        this.mZorderIndex = zorderIndex;
        this.mFragmentIndex = fragmentIndex;
        this.mNodeTypeIndex = nodeTypeIndex;
    }

    protected abstract ResultDelivery fork();

    protected abstract boolean containsKey(int key);

    protected abstract void beginEntry(int key);
}
