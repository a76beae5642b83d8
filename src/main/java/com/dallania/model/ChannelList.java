/*
 * A distinct IdentifiedList type that adds no members of its own.
 */
package com.dallania.model;

public final class ChannelList extends IdentifiedList {
}
