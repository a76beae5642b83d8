/*
 * Declares an empty final class with no fields or methods.
 */
package com.dallania.cache;

public final class Placeholder {
}
