package com.zalsano.betonvereniging.studiedag.adapters.sectionadapter;

/**
 * Tells SimpleSectionAdapter under which section header an item of the wrapped adapter belongs.
 * Items next to each other with the same title share one header.
 */
public interface Sectionizer<T> {

    /**
     * The header title of the section that holds this item. For cursor adapters the item is the
     * cursor moved to the row.
     */
    String getSectionTitleForItem(T item);
}
