/*
 * Holds one JalvibexState, fixed at construction in a private final field.
 */
package common;

import com.jalvibex.library.data.JalvibexState;

public class StateHolder
{
    private final JalvibexState state;

    public StateHolder(JalvibexState state)
    {
        this.state = state;
    }
}
