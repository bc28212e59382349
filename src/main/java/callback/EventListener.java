/*
 * Marker interface with no methods; implementing it adds no behavior to a class.
 */
package callback;

public interface EventListener
{
}
