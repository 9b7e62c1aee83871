/*
 * Exception type that carries only a message, with no cause attached.
 */
package com.example.itemfinder.data.repository

class LocationException(message: String) : Exception(message)
