/*
 * Holds an id, a byte array stored as passed without copying, and a compressed flag.
 */
package data;

public final class Payload {

    public final int id;
    public final byte[] data;
    public final boolean compressed;

    public Payload(final int id, final byte[] data, final boolean zip) {
        this.id = id;
        this.data = data;
        this.compressed = zip;
    }
}
