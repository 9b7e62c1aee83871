/*
 * Room converters that map a Date to its epoch-millisecond Long and back, passing null through
 * both ways.
 */
package com.example.itemfinder.data.util

import androidx.room.TypeConverter
import java.util.Date

class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
