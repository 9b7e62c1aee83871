/*
 * Lists the fixed set of icon kinds a room can show.
 */
package com.example.itemfinder.ui.home.map

enum class RoomIcon {
    DOOR, SOFA, POT, BED, BOOK, PLANT, HOME, MORE
}
