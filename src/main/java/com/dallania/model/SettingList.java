package com.dallania.model;

/**
 * A distinct IdentifiedList type that adds no members of its own.
 */
public final class SettingList extends IdentifiedList {
}
