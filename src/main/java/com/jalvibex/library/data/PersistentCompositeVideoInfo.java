/*
 * Wraps the ResourceStore passed to its constructor, held in a final field for the object's whole
 * lifetime.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.resourcestore.ResourceStore;

public class PersistentCompositeVideoInfo
{
    private final ResourceStore store;

    public PersistentCompositeVideoInfo(ResourceStore store)
    {
        this.store = store;
    }
}
