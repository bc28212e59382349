/*
 * Empty class with no members; it holds no state and defines no behavior.
 */
package com.jalvibex.library.data;

public class JalvibexState
{
}
