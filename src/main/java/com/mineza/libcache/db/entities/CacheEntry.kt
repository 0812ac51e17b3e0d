package com.mineza.libcache.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored HTTP response: its request key and url, status, flags, timestamps, headers, and where
 * its body is kept.
 */
@Entity
public data class CacheEntry(
  @PrimaryKey
  val key: String,
  val url: String,
  val message: String,
  val statusCode: Int,
  val cacheFlags: Int,
  val method: Int,
  val lastAccessed: Long,
  val lastValidated: Long,
  val integrity: String?,
  val responseHeaders: String,
  val storageUri: String,
  val storageSize: Long,
  val uncompressedSize: Long,
)
