/*
 * Supplies the members Room calls to open and track CacheDatabase. When Room opens the file, it
 * takes the delegate from createOpenDelegate. That delegate creates or drops the three entity
 * tables, stores the identity hash, and starts invalidation tracking in onOpen. The tracker built
 * here watches those same three tables. The DAO is built lazily from this database and then
 * shared, and nothing else is registered besides the DAO's own converter list: no migrations and
 * no auto-migration specs.
 */
package com.mineza.libcache.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL

import com.mineza.libcache.db.dao.CacheEntryDao
import com.mineza.libcache.db.dao.CacheEntryDao_Impl

import kotlin.reflect.KClass

/**
 * What Room's annotation processor generates for CacheDatabase, written by hand in its style, as
 * no processor runs in this build. The identity hash is the MD5 of the three CREATE TABLE
 * statements, one a line.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class CacheDatabase_Impl : CacheDatabase() {
  /**
   * lazy uses a lock by default, so concurrent first calls still build a single DAO, and
   * cacheEntryDao returns that same one every time after.
   */
  private val _cacheEntryDao: Lazy<CacheEntryDao> = lazy {
    CacheEntryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must match the @Database version, and the hash is passed both as the current and
    // as the legacy identity hash.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "57addb286bd7762cd5b3128592aa3b1b", "57addb286bd7762cd5b3128592aa3b1b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // key is the primary key, so a second row with an existing key conflicts; integrity is the
        // only nullable column, matching CacheEntry's one nullable property.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `CacheEntry` (`key` TEXT NOT NULL, `url` TEXT NOT NULL, `message` TEXT NOT NULL, `statusCode` INTEGER NOT NULL, `cacheFlags` INTEGER NOT NULL, `method` INTEGER NOT NULL, `lastAccessed` INTEGER NOT NULL, `lastValidated` INTEGER NOT NULL, `integrity` TEXT, `responseHeaders` TEXT NOT NULL, `storageUri` TEXT NOT NULL, `storageSize` INTEGER NOT NULL, `uncompressedSize` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RequestedEntry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `batchId` INTEGER NOT NULL, `requestedKey` TEXT NOT NULL)")
        // lockKey has no foreign key, so a lock may name a key that has no CacheEntry row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `RetentionLock` (`lockId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lockKey` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 holds the hash; OR REPLACE overwrites it if that row already exists.
        val _stmt: SQLiteStatement = connection.prepare("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)")
        try {
          _stmt.bindText(1, identityHash)
          _stmt.step()
        } finally {
          // Closes the statement even when binding or stepping throws.
          _stmt.close()
        }
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `CacheEntry`")
        connection.execSQL("DROP TABLE IF EXISTS `RequestedEntry`")
        connection.execSQL("DROP TABLE IF EXISTS `RetentionLock`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Accepts the existing tables without comparing their columns.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
          RoomOpenDelegate.ValidationResult(true, null)
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // There are no shadow tables or views, so both maps stay empty; these names must match the
    // CREATE TABLE names for writes to be tracked.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "CacheEntry", "RequestedEntry", "RetentionLock")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CacheEntryDao::class, CacheEntryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun cacheEntryDao(): CacheEntryDao = _cacheEntryDao.value
}
