package com.jalvibex.library.data;

/**
 * Integer options are taken as ordinals, so the order of the constants is fixed.
 */
public enum VideoMode
{
    None,
    V1,
    V2,
    V3,
    V4
}
