/*
 * Declares the suspend calls the cache makes: writes of whole CacheEntry rows, lookups by url, key
 * and request batch, and eviction queries that leave out keys holding a RetentionLock.
 */
package com.mineza.libcache.db.dao

import androidx.room.Dao
import com.mineza.libcache.db.entities.CacheEntry

/**
 * Reads and writes CacheEntry rows. CacheEntryDao_Impl holds the SQL and the behaviour of each
 * call.
 */
@Dao
public abstract class CacheEntryDao {
  /**
   * Returns the new row's rowid; the tests expect an SQLiteException on a duplicate key.
   */
  public abstract suspend fun insertAsync(entry: CacheEntry): Long

  public abstract suspend fun insertList(entry: List<CacheEntry>)

  public abstract suspend fun upsertList(entry: List<CacheEntry>)

  public abstract suspend fun delete(entries: List<CacheEntry>)

  public abstract suspend fun updateList(entry: List<CacheEntry>)

  public abstract suspend fun findByUrlAsync(url: String): CacheEntry?

  public abstract suspend fun findEntryAndBodyByKey(key: String): CacheEntry?

  public abstract suspend fun findByRequestBatchId(batchId: Int): List<CacheEntry>

  /**
   * Gives one key per request row of the batch whose key is locked: requests a, a, b, c with locks
   * on a, b, b give a, a, b.
   */
  public abstract suspend fun findEntriesWithLock(batchId: Int): List<String>

  public abstract suspend fun findEvictableEntries(batchSize: Int): List<CacheEntry>

  public abstract suspend fun totalEvictableSize(): Long

  public abstract suspend fun getEntryUrlsInOrder(offset: Int, limit: Int): List<String>

  public abstract suspend fun updateLastAccessedTime(key: String, lastAccessTime: Long)

  public abstract suspend fun updateValidation(
    key: String,
    headers: String,
    lastValidated: Long,
    lastAccessed: Long,
  )
}
