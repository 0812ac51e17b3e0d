package com.mineza.libcache.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keeps the CacheEntry stored under lockKey from eviction. One key may hold several locks.
 */
@Entity
public data class RetentionLock(
  @PrimaryKey(autoGenerate = true)
  val lockId: Long,
  val lockKey: String,
)
