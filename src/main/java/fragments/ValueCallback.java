/*
 * Generic one-method callback that receives a single value of type T.
 */
package fragments;

public interface ValueCallback<T> {
    void onValue(T value);
}
