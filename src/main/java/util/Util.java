package util;

/** Shared constants of the dispatcher code in RaidClient. */
public final class Util {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    public static final String okHttpName = "OkHttp";
}
