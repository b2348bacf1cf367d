/*
 * Lets the adapter report selection start and selected-item counts.
 */
package com.calberel.kaplayer;

interface SelectionMode {

    void startSelection();

    void selectedItemsCount(int count);

}
