/*
 * Single-method callback that receives a string, so it can be a lambda.
 */
package game;

public interface MessageListener {
    void accept(String str);
}
