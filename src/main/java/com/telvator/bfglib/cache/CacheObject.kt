package com.telvator.bfglib.cache

/**
 * What DiskCache stores: after reading, fields absent from an older file get their defaults.
 */
interface CacheObject {
    fun populateMissingValuesWithDefaults()
}
