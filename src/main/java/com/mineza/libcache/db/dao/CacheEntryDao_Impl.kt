/*
 * Implements CacheEntryDao on a Room database by running SQL against the CacheEntry table, and for
 * some queries against the RequestedEntry and RetentionLock tables too. Writes go through four
 * entity adapters built once in init. Each adapter pairs a fixed SQL statement with a bind routine
 * that maps the thirteen CacheEntry fields to numbered parameters. Reads prepare their SQL on each
 * call, bind the arguments, resolve column indexes by name and rebuild CacheEntry objects row by
 * row. Every DAO method runs inside performSuspending: writes use a writable connection inside a
 * transaction, and reads use a read-only connection without one.
 */
package com.mineza.libcache.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.mineza.libcache.db.entities.CacheEntry

import kotlin.reflect.KClass

/**
 * Suppresses compiler warnings across the class. The class keeps no mutable state beyond what its
 * adapters hold, so one instance can serve every call made on the same database.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class CacheEntryDao_Impl(
  __db: RoomDatabase,
) : CacheEntryDao() {
  /**
   * Database handle passed to every performSuspending call. It is set once in init and never
   * reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter whose SQL uses INSERT OR ABORT, so a row that breaks a CacheEntry constraint
   * makes the statement fail instead of overwriting anything. Used by insertAsync and insertList.
   */
  private val __insertAdapterOfCacheEntry: EntityInsertAdapter<CacheEntry>

  /**
   * Same column list and bind routine as the first insert adapter, but with INSERT OR REPLACE.
   * Only upsertList uses it.
   */
  private val __insertAdapterOfCacheEntry_1: EntityInsertAdapter<CacheEntry>

  /**
   * Delete adapter that matches rows on `key` alone.
   */
  private val __deleteAdapterOfCacheEntry: EntityDeleteOrUpdateAdapter<CacheEntry>

  /**
   * Update adapter that rewrites all thirteen columns of the row found by `key`.
   */
  private val __updateAdapterOfCacheEntry: EntityDeleteOrUpdateAdapter<CacheEntry>

  /**
   * The adapters only define SQL text and a bind routine. They are created once here and reused by
   * every write call, so building them costs nothing per operation.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCacheEntry = object : EntityInsertAdapter<CacheEntry>() {
      // The column order in this SQL sets the meaning of parameters 1 to 13. Reordering a column
      // here without changing bind() would write values into the wrong columns.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `CacheEntry` (`key`,`url`,`message`,`statusCode`,`cacheFlags`,`method`,`lastAccessed`,`lastValidated`,`integrity`,`responseHeaders`,`storageUri`,`storageSize`,`uncompressedSize`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
        // SQLite parameters are 1-based, so the key goes to position 1 and the last column,
        // uncompressedSize, goes to 13.
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.message)
        // The Int fields are widened to Long because bindLong is the integer binder. A status code
        // of 404 is stored as the integer 404.
        statement.bindLong(4, entity.statusCode.toLong())
        statement.bindLong(5, entity.cacheFlags.toLong())
        statement.bindLong(6, entity.method.toLong())
        statement.bindLong(7, entity.lastAccessed)
        statement.bindLong(8, entity.lastValidated)
        // integrity is the only nullable field. It is read once into a local so the null check and
        // the bind see the same value, and a null is stored as SQL NULL rather than as text.
        val _tmpIntegrity: String? = entity.integrity
        if (_tmpIntegrity == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpIntegrity)
        }
        // The other text and size fields are bound without a null check because their CacheEntry
        // properties are non-null.
        statement.bindText(10, entity.responseHeaders)
        statement.bindText(11, entity.storageUri)
        statement.bindLong(12, entity.storageSize)
        statement.bindLong(13, entity.uncompressedSize)
      }
    }
    this.__insertAdapterOfCacheEntry_1 = object : EntityInsertAdapter<CacheEntry>() {
      // With OR REPLACE, inserting an entry whose key already exists removes the old row and
      // writes this one in its place. No error is raised.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `CacheEntry` (`key`,`url`,`message`,`statusCode`,`cacheFlags`,`method`,`lastAccessed`,`lastValidated`,`integrity`,`responseHeaders`,`storageUri`,`storageSize`,`uncompressedSize`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // This binding must stay identical to the ABORT adapter's binding, because both share the
      // same column list.
      protected override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.message)
        statement.bindLong(4, entity.statusCode.toLong())
        statement.bindLong(5, entity.cacheFlags.toLong())
        statement.bindLong(6, entity.method.toLong())
        statement.bindLong(7, entity.lastAccessed)
        statement.bindLong(8, entity.lastValidated)
        val _tmpIntegrity: String? = entity.integrity
        if (_tmpIntegrity == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpIntegrity)
        }
        statement.bindText(10, entity.responseHeaders)
        statement.bindText(11, entity.storageUri)
        statement.bindLong(12, entity.storageSize)
        statement.bindLong(13, entity.uncompressedSize)
      }
    }
    this.__deleteAdapterOfCacheEntry = object : EntityDeleteOrUpdateAdapter<CacheEntry>() {
      // Only the key decides which row goes, so the other fields of the entity passed in do not
      // need to match what is stored.
      protected override fun createQuery(): String =
          "DELETE FROM `CacheEntry` WHERE `key` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
        statement.bindText(1, entity.key)
      }
    }
    this.__updateAdapterOfCacheEntry = object : EntityDeleteOrUpdateAdapter<CacheEntry>() {
      // UPDATE OR ABORT makes a constraint conflict during the update fail the statement instead
      // of being resolved silently.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `CacheEntry` SET `key` = ?,`url` = ?,`message` = ?,`statusCode` = ?,`cacheFlags` = ?,`method` = ?,`lastAccessed` = ?,`lastValidated` = ?,`integrity` = ?,`responseHeaders` = ?,`storageUri` = ?,`storageSize` = ?,`uncompressedSize` = ? WHERE `key` = ?"

      // Positions 1 to 13 follow the same field order as the inserts. The extra position 14 feeds
      // the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: CacheEntry) {
        statement.bindText(1, entity.key)
        statement.bindText(2, entity.url)
        statement.bindText(3, entity.message)
        statement.bindLong(4, entity.statusCode.toLong())
        statement.bindLong(5, entity.cacheFlags.toLong())
        statement.bindLong(6, entity.method.toLong())
        statement.bindLong(7, entity.lastAccessed)
        statement.bindLong(8, entity.lastValidated)
        val _tmpIntegrity: String? = entity.integrity
        if (_tmpIntegrity == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpIntegrity)
        }
        statement.bindText(10, entity.responseHeaders)
        statement.bindText(11, entity.storageUri)
        statement.bindLong(12, entity.storageSize)
        statement.bindLong(13, entity.uncompressedSize)
        // The WHERE key and the SET key come from the same entity.key, so a row's key never
        // changes through this adapter. For example, updating an entity with key "a" touches only
        // the row "a" and leaves its key as "a".
        statement.bindText(14, entity.key)
      }
    }
  }

  /**
   * Returns the row id that insertAndReturnId reports for the new row. If there is a conflict, the
   * ABORT clause throws, and the exception leaves this method instead of returning an id.
   */
  public override suspend fun insertAsync(entry: CacheEntry): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCacheEntry.insertAndReturnId(_connection, entry)
    _result
  }

  /**
   * Inserts the whole list inside one transaction. If one entry conflicts, the exception ends the
   * block, so the inserts already made by the same call roll back with it.
   */
  public override suspend fun insertList(entry: List<CacheEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCacheEntry.insert(_connection, entry)
  }

  /**
   * Replaces any existing row with the same key as an incoming entry, so calling this twice with
   * the same list leaves one row per key.
   */
  public override suspend fun upsertList(entry: List<CacheEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCacheEntry_1.insert(_connection, entry)
  }

  /**
   * Entries whose key matches no row are skipped without error. The affected-row count that
   * handleMultiple yields is discarded.
   */
  public override suspend fun delete(entries: List<CacheEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCacheEntry.handleMultiple(_connection, entries)
  }

  /**
   * Updates each entry by its key inside one transaction. An entry whose key matches no row
   * changes nothing and raises no error.
   */
  public override suspend fun updateList(entry: List<CacheEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCacheEntry.handleMultiple(_connection, entry)
  }

  /**
   * Looks up an entry by url and returns null when no row matches.
   */
  public override suspend fun findByUrlAsync(url: String): CacheEntry? {
    val _sql: String = """
        |
        |        SELECT CacheEntry.*
        |          FROM CacheEntry
        |         WHERE CacheEntry.url = ? 
        |    
        """.trimMargin()
    // Runs on a read-only connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        // Column indexes are resolved by name once, before any row is stepped.
        // getColumnIndexOrThrow throws if the result lacks one of the thirteen columns.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfCacheFlags: Int = getColumnIndexOrThrow(_stmt, "cacheFlags")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfLastAccessed: Int = getColumnIndexOrThrow(_stmt, "lastAccessed")
        val _columnIndexOfLastValidated: Int = getColumnIndexOrThrow(_stmt, "lastValidated")
        val _columnIndexOfIntegrity: Int = getColumnIndexOrThrow(_stmt, "integrity")
        val _columnIndexOfResponseHeaders: Int = getColumnIndexOrThrow(_stmt, "responseHeaders")
        val _columnIndexOfStorageUri: Int = getColumnIndexOrThrow(_stmt, "storageUri")
        val _columnIndexOfStorageSize: Int = getColumnIndexOrThrow(_stmt, "storageSize")
        val _columnIndexOfUncompressedSize: Int = getColumnIndexOrThrow(_stmt, "uncompressedSize")
        val _result: CacheEntry?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatusCode: Int
          // The stored integer is read as a Long and narrowed with toInt. Any value outside the
          // Int range keeps only its low 32 bits.
          _tmpStatusCode = _stmt.getLong(_columnIndexOfStatusCode).toInt()
          val _tmpCacheFlags: Int
          _tmpCacheFlags = _stmt.getLong(_columnIndexOfCacheFlags).toInt()
          val _tmpMethod: Int
          _tmpMethod = _stmt.getLong(_columnIndexOfMethod).toInt()
          val _tmpLastAccessed: Long
          _tmpLastAccessed = _stmt.getLong(_columnIndexOfLastAccessed)
          val _tmpLastValidated: Long
          _tmpLastValidated = _stmt.getLong(_columnIndexOfLastValidated)
          val _tmpIntegrity: String?
          if (_stmt.isNull(_columnIndexOfIntegrity)) {
            _tmpIntegrity = null
          } else {
            _tmpIntegrity = _stmt.getText(_columnIndexOfIntegrity)
          }
          val _tmpResponseHeaders: String
          _tmpResponseHeaders = _stmt.getText(_columnIndexOfResponseHeaders)
          val _tmpStorageUri: String
          _tmpStorageUri = _stmt.getText(_columnIndexOfStorageUri)
          val _tmpStorageSize: Long
          _tmpStorageSize = _stmt.getLong(_columnIndexOfStorageSize)
          val _tmpUncompressedSize: Long
          _tmpUncompressedSize = _stmt.getLong(_columnIndexOfUncompressedSize)
          // The constructor arguments are positional, so their order must match the CacheEntry
          // constructor and not the column order of the query.
          _result = CacheEntry(_tmpKey,_tmpUrl,_tmpMessage,_tmpStatusCode,_tmpCacheFlags,_tmpMethod,_tmpLastAccessed,_tmpLastValidated,_tmpIntegrity,_tmpResponseHeaders,_tmpStorageUri,_tmpStorageSize,_tmpUncompressedSize)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the CacheEntry row whose key equals the argument, with every column mapped, or null
   * when there is none.
   */
  public override suspend fun findEntryAndBodyByKey(key: String): CacheEntry? {
    val _sql: String = """
        |
        |        SELECT CacheEntry.*
        |          FROM CacheEntry
        |         WHERE CacheEntry.key = ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfCacheFlags: Int = getColumnIndexOrThrow(_stmt, "cacheFlags")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfLastAccessed: Int = getColumnIndexOrThrow(_stmt, "lastAccessed")
        val _columnIndexOfLastValidated: Int = getColumnIndexOrThrow(_stmt, "lastValidated")
        val _columnIndexOfIntegrity: Int = getColumnIndexOrThrow(_stmt, "integrity")
        val _columnIndexOfResponseHeaders: Int = getColumnIndexOrThrow(_stmt, "responseHeaders")
        val _columnIndexOfStorageUri: Int = getColumnIndexOrThrow(_stmt, "storageUri")
        val _columnIndexOfStorageSize: Int = getColumnIndexOrThrow(_stmt, "storageSize")
        val _columnIndexOfUncompressedSize: Int = getColumnIndexOrThrow(_stmt, "uncompressedSize")
        val _result: CacheEntry?
        if (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatusCode: Int
          _tmpStatusCode = _stmt.getLong(_columnIndexOfStatusCode).toInt()
          val _tmpCacheFlags: Int
          _tmpCacheFlags = _stmt.getLong(_columnIndexOfCacheFlags).toInt()
          val _tmpMethod: Int
          _tmpMethod = _stmt.getLong(_columnIndexOfMethod).toInt()
          val _tmpLastAccessed: Long
          _tmpLastAccessed = _stmt.getLong(_columnIndexOfLastAccessed)
          val _tmpLastValidated: Long
          _tmpLastValidated = _stmt.getLong(_columnIndexOfLastValidated)
          val _tmpIntegrity: String?
          if (_stmt.isNull(_columnIndexOfIntegrity)) {
            _tmpIntegrity = null
          } else {
            _tmpIntegrity = _stmt.getText(_columnIndexOfIntegrity)
          }
          val _tmpResponseHeaders: String
          _tmpResponseHeaders = _stmt.getText(_columnIndexOfResponseHeaders)
          val _tmpStorageUri: String
          _tmpStorageUri = _stmt.getText(_columnIndexOfStorageUri)
          val _tmpStorageSize: Long
          _tmpStorageSize = _stmt.getLong(_columnIndexOfStorageSize)
          val _tmpUncompressedSize: Long
          _tmpUncompressedSize = _stmt.getLong(_columnIndexOfUncompressedSize)
          _result = CacheEntry(_tmpKey,_tmpUrl,_tmpMessage,_tmpStatusCode,_tmpCacheFlags,_tmpMethod,_tmpLastAccessed,_tmpLastValidated,_tmpIntegrity,_tmpResponseHeaders,_tmpStorageUri,_tmpStorageSize,_tmpUncompressedSize)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every entry whose key appears among the requestedKey values of the given batch. A key
   * requested twice still yields one entry, because IN tests membership. Requested keys with no
   * CacheEntry row are simply missing from the list, and the order of the list is not fixed.
   */
  public override suspend fun findByRequestBatchId(batchId: Int): List<CacheEntry> {
    val _sql: String = """
        |
        |        SELECT CacheEntry.*
        |          FROM CacheEntry
        |         WHERE CacheEntry.key IN
        |               (SELECT RequestedEntry.requestedKey
        |                  FROM RequestedEntry
        |                 WHERE RequestedEntry.batchId = ?)
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The batch id is bound as an integer into the subquery's single parameter.
        _stmt.bindLong(_argIndex, batchId.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfCacheFlags: Int = getColumnIndexOrThrow(_stmt, "cacheFlags")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfLastAccessed: Int = getColumnIndexOrThrow(_stmt, "lastAccessed")
        val _columnIndexOfLastValidated: Int = getColumnIndexOrThrow(_stmt, "lastValidated")
        val _columnIndexOfIntegrity: Int = getColumnIndexOrThrow(_stmt, "integrity")
        val _columnIndexOfResponseHeaders: Int = getColumnIndexOrThrow(_stmt, "responseHeaders")
        val _columnIndexOfStorageUri: Int = getColumnIndexOrThrow(_stmt, "storageUri")
        val _columnIndexOfStorageSize: Int = getColumnIndexOrThrow(_stmt, "storageSize")
        val _columnIndexOfUncompressedSize: Int = getColumnIndexOrThrow(_stmt, "uncompressedSize")
        val _result: MutableList<CacheEntry> = mutableListOf()
        // Steps until the cursor is exhausted, adding one CacheEntry per row. An empty batch gives
        // an empty list, not null.
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatusCode: Int
          _tmpStatusCode = _stmt.getLong(_columnIndexOfStatusCode).toInt()
          val _tmpCacheFlags: Int
          _tmpCacheFlags = _stmt.getLong(_columnIndexOfCacheFlags).toInt()
          val _tmpMethod: Int
          _tmpMethod = _stmt.getLong(_columnIndexOfMethod).toInt()
          val _tmpLastAccessed: Long
          _tmpLastAccessed = _stmt.getLong(_columnIndexOfLastAccessed)
          val _tmpLastValidated: Long
          _tmpLastValidated = _stmt.getLong(_columnIndexOfLastValidated)
          val _tmpIntegrity: String?
          if (_stmt.isNull(_columnIndexOfIntegrity)) {
            _tmpIntegrity = null
          } else {
            _tmpIntegrity = _stmt.getText(_columnIndexOfIntegrity)
          }
          val _tmpResponseHeaders: String
          _tmpResponseHeaders = _stmt.getText(_columnIndexOfResponseHeaders)
          val _tmpStorageUri: String
          _tmpStorageUri = _stmt.getText(_columnIndexOfStorageUri)
          val _tmpStorageSize: Long
          _tmpStorageSize = _stmt.getLong(_columnIndexOfStorageSize)
          val _tmpUncompressedSize: Long
          _tmpUncompressedSize = _stmt.getLong(_columnIndexOfUncompressedSize)
          _item = CacheEntry(_tmpKey,_tmpUrl,_tmpMessage,_tmpStatusCode,_tmpCacheFlags,_tmpMethod,_tmpLastAccessed,_tmpLastValidated,_tmpIntegrity,_tmpResponseHeaders,_tmpStorageUri,_tmpStorageSize,_tmpUncompressedSize)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the requested keys of a batch that have at least one RetentionLock row. EXISTS makes a
   * key with several locks appear once for each RequestedEntry row, not once per lock. A key
   * requested twice in the batch appears twice.
   */
  public override suspend fun findEntriesWithLock(batchId: Int): List<String> {
    val _sql: String = """
        |
        |        SELECT RequestedEntry.requestedKey
        |          FROM RequestedEntry
        |         WHERE RequestedEntry.batchId = ?
        |           AND EXISTS(
        |               SELECT RetentionLock.lockId
        |                 FROM RetentionLock
        |                WHERE RetentionLock.lockKey = RequestedEntry.requestedKey)
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, batchId.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is the only selected column, so no name lookup is needed.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks unlocked entries in least-recently-accessed order. For example, with unlocked rows
   * accessed at 300, 50 and 100 and a batchSize of 2, it returns the rows at 50 and then 100. Rows
   * that have any RetentionLock with a matching lockKey are never returned.
   */
  public override suspend fun findEvictableEntries(batchSize: Int): List<CacheEntry> {
    val _sql: String = """
        |
        |        SELECT CacheEntry.*
        |          FROM CacheEntry
        |         WHERE NOT EXISTS(
        |               SELECT RetentionLock.lockId
        |                 FROM RetentionLock
        |                WHERE RetentionLock.lockKey = CacheEntry.key) 
        |      ORDER BY lastAccessed ASC           
        |         LIMIT ?       
        |      
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The batch size fills LIMIT. In SQLite a negative LIMIT means no upper bound, and 0
        // returns an empty list.
        _stmt.bindLong(_argIndex, batchSize.toLong())
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfStatusCode: Int = getColumnIndexOrThrow(_stmt, "statusCode")
        val _columnIndexOfCacheFlags: Int = getColumnIndexOrThrow(_stmt, "cacheFlags")
        val _columnIndexOfMethod: Int = getColumnIndexOrThrow(_stmt, "method")
        val _columnIndexOfLastAccessed: Int = getColumnIndexOrThrow(_stmt, "lastAccessed")
        val _columnIndexOfLastValidated: Int = getColumnIndexOrThrow(_stmt, "lastValidated")
        val _columnIndexOfIntegrity: Int = getColumnIndexOrThrow(_stmt, "integrity")
        val _columnIndexOfResponseHeaders: Int = getColumnIndexOrThrow(_stmt, "responseHeaders")
        val _columnIndexOfStorageUri: Int = getColumnIndexOrThrow(_stmt, "storageUri")
        val _columnIndexOfStorageSize: Int = getColumnIndexOrThrow(_stmt, "storageSize")
        val _columnIndexOfUncompressedSize: Int = getColumnIndexOrThrow(_stmt, "uncompressedSize")
        val _result: MutableList<CacheEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: CacheEntry
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpUrl: String
          _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          val _tmpMessage: String
          _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          val _tmpStatusCode: Int
          _tmpStatusCode = _stmt.getLong(_columnIndexOfStatusCode).toInt()
          val _tmpCacheFlags: Int
          _tmpCacheFlags = _stmt.getLong(_columnIndexOfCacheFlags).toInt()
          val _tmpMethod: Int
          _tmpMethod = _stmt.getLong(_columnIndexOfMethod).toInt()
          val _tmpLastAccessed: Long
          _tmpLastAccessed = _stmt.getLong(_columnIndexOfLastAccessed)
          val _tmpLastValidated: Long
          _tmpLastValidated = _stmt.getLong(_columnIndexOfLastValidated)
          val _tmpIntegrity: String?
          if (_stmt.isNull(_columnIndexOfIntegrity)) {
            _tmpIntegrity = null
          } else {
            _tmpIntegrity = _stmt.getText(_columnIndexOfIntegrity)
          }
          val _tmpResponseHeaders: String
          _tmpResponseHeaders = _stmt.getText(_columnIndexOfResponseHeaders)
          val _tmpStorageUri: String
          _tmpStorageUri = _stmt.getText(_columnIndexOfStorageUri)
          val _tmpStorageSize: Long
          _tmpStorageSize = _stmt.getLong(_columnIndexOfStorageSize)
          val _tmpUncompressedSize: Long
          _tmpUncompressedSize = _stmt.getLong(_columnIndexOfUncompressedSize)
          _item = CacheEntry(_tmpKey,_tmpUrl,_tmpMessage,_tmpStatusCode,_tmpCacheFlags,_tmpMethod,_tmpLastAccessed,_tmpLastValidated,_tmpIntegrity,_tmpResponseHeaders,_tmpStorageUri,_tmpStorageSize,_tmpUncompressedSize)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums storageSize over the same unlocked rows that findEvictableEntries can return.
   */
  public override suspend fun totalEvictableSize(): Long {
    val _sql: String = """
        |
        |        SELECT SUM(CacheEntry.storageSize)
        |          FROM CacheEntry
        |         WHERE NOT EXISTS(
        |               SELECT RetentionLock.lockId
        |                 FROM RetentionLock
        |                WHERE RetentionLock.lockKey = CacheEntry.key)  
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          // SUM over no rows yields SQL NULL, and reading NULL with getLong gives 0. So a cache
          // with no unlocked entries reports 0.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through entry urls ordered by key, so consecutive pages neither overlap nor skip rows
   * while the table is unchanged. For example, offset 20 and limit 10 return the 21st to 30th
   * urls.
   */
  public override suspend fun getEntryUrlsInOrder(offset: Int, limit: Int): List<String> {
    val _sql: String = """
        |
        |        SELECT CacheEntry.url
        |          FROM CacheEntry
        |      ORDER BY CacheEntry.key 
        |         LIMIT ?
        |        OFFSET ?
        |       
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The SQL puts LIMIT before OFFSET, so limit binds to position 1 and offset to position 2.
        // This is the reverse of the parameter order in the method signature.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets lastAccessed for one key, inside a transaction on a writable connection.
   */
  public override suspend fun updateLastAccessedTime(key: String, lastAccessTime: Long): Unit {
    val _sql: String = """
        |
        |        UPDATE CacheEntry
        |           SET lastAccessed = ?
        |         WHERE key = ?  
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, lastAccessTime)
        _argIndex = 2
        _stmt.bindText(_argIndex, key)
        // The result of step is ignored. An unknown key updates no row and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores refreshed response headers together with new validation and access times for a key, as
   * one UPDATE, so all three columns change together or not at all.
   */
  public override suspend fun updateValidation(
    key: String,
    headers: String,
    lastValidated: Long,
    lastAccessed: Long,
  ): Unit {
    val _sql: String = """
        |
        |        UPDATE CacheEntry
        |           SET responseHeaders = ?,
        |               lastValidated = ?,
        |               lastAccessed = ?
        |         WHERE key = ?      
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The binding positions follow the SQL: headers first, then lastValidated and
        // lastAccessed, with the key last for the WHERE clause. Swapping the two Long arguments
        // would not fail; it would silently store each time in the other's column.
        _stmt.bindText(_argIndex, headers)
        _argIndex = 2
        _stmt.bindLong(_argIndex, lastValidated)
        _argIndex = 3
        _stmt.bindLong(_argIndex, lastAccessed)
        _argIndex = 4
        _stmt.bindText(_argIndex, key)
        // As in updateLastAccessedTime, a key with no row leaves the table unchanged without
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to String, Int or Long, so no type
     * converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
