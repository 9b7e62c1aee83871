/*
 * A locally stored item category (Room-era remnant used by CategoryRepository): an id and a name.
 */
package com.example.itemfinder.data.entity

data class Category(
    val id: Long = 0,
    val name: String,
)
