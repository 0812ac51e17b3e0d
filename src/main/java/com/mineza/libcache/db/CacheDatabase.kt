package com.mineza.libcache.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.mineza.libcache.db.dao.CacheEntryDao
import com.mineza.libcache.db.entities.CacheEntry
import com.mineza.libcache.db.entities.RequestedEntry
import com.mineza.libcache.db.entities.RetentionLock

/**
 * The cache's database. Open it with `Room.databaseBuilder<CacheDatabase>(path).setDriver(driver)
 * .build()`; Room finds CacheDatabase_Impl by its name.
 */
@Database(entities = [CacheEntry::class, RequestedEntry::class, RetentionLock::class], version = 1)
public abstract class CacheDatabase : RoomDatabase() {
  public abstract fun cacheEntryDao(): CacheEntryDao
}
