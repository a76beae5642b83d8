/*
 * Declares a final class in this package that has no members.
 */
package com.dallania.media.format;

public final class MediaFormats {
}
