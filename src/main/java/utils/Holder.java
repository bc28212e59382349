/*
 * Mutable box with a public value, for cases where a lambda or inner class must set a result that
 * an effectively final local cannot hold.
 */
package utils;

public class Holder<T>
{
    public T value;

    public Holder(T value)
    {
        this.value = value;
    }
}
