/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.jalvibex.library;

public class LaunchOptions
{
}
