package net;

/**
 * Supplies a value on demand; Lazy calls it once.
 */
public interface HttpConnector {
    Object get();
}
