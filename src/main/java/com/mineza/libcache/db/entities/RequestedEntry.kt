package com.mineza.libcache.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One key that a request batch asked for. A batch may ask for the same key more than once, so
 * (batchId, requestedKey) is not unique.
 */
@Entity
public data class RequestedEntry(
  @PrimaryKey(autoGenerate = true)
  val id: Long,
  val batchId: Int,
  val requestedKey: String,
)
