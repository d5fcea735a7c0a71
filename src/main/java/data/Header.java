/*
 * Stores a four-field record and moves it to and from a file as 24 big-endian bytes: two ints
 * (version, flags), then two longs (timestamp, size), through DataOutputStream and
 * DataInputStream. load and save must keep this exact order, because the file holds only raw
 * values with no names or tags. Equality and hashing both use all four fields.
 */
package data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class Header {

    public final int version;
    public final int flags;
    public final long timestamp;
    public final long size;

    public Header(final int version, final int flags, final long timestamp, final long size) {
        this.version = version;
        this.flags = flags;
        this.timestamp = timestamp;
        this.size = size;
    }

    /**
     * Reads only the first 24 bytes. A shorter file makes readInt or readLong throw EOFException,
     * and any trailing bytes are ignored. try-with-resources closes the stream on every path.
     */
    public static Header load(final File file) throws IOException {
        try (final DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            final int version = in.readInt();
            final int flags = in.readInt();
            final long timestamp = in.readLong();
            final long size = in.readLong();
            return new Header(version, flags, timestamp, size);
        }
    }

    public final void save(final File file) throws IOException {
        file.delete();
        try (final DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(this.version);
            out.writeInt(this.flags);
            out.writeLong(this.timestamp);
            out.writeLong(this.size);
        }
    }

    @Override
    public final boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if ((that == null) || !(that instanceof Header)) {
            return false;
        }
        final Header header = (Header) that;
        return this.version == header.version &&
                this.flags == header.flags &&
                this.timestamp == header.timestamp &&
                this.size == header.size;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal headers hash equally; the
        // argument order only changes the hash value.
        return Objects.hash(this.flags, this.timestamp, this.version, this.size);
    }
}
