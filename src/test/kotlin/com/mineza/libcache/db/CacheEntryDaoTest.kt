/*
 * Checks each CacheEntryDao call against a SQLite file in a fresh temporary folder, opening the
 * database before each test and closing it after. RequestedEntry and RetentionLock rows have no
 * DAO writes, so request and lock insert them with raw SQL on the writer connection. Expected rows
 * come from entry, whose fields follow from its four arguments, so equal arguments give equal
 * rows.
 */
package com.mineza.libcache.db

import androidx.room.Room
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.mineza.libcache.db.dao.CacheEntryDao
import com.mineza.libcache.db.entities.CacheEntry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CacheEntryDaoTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var db: CacheDatabase
  private lateinit var dao: CacheEntryDao

  @Before
  fun open() {
    db = Room.databaseBuilder<CacheDatabase>(File(folder.root, "cache.db").path)
      .setDriver(BundledSQLiteDriver()).build()
    dao = db.cacheEntryDao()
  }

  @After
  fun close() = db.close()

  /**
   * uncompressedSize is always twice size, and url, headers and storage uri all embed the key.
   */
  private fun entry(key: String, lastAccessed: Long = 0, size: Long = 1, integrity: String? = null) =
    CacheEntry(key, "https://h/$key", "OK", 200, 1, 2, lastAccessed, 3, integrity, "h: $key", "file:///$key", size, size * 2)

  private suspend fun insertRow(sql: String, bind: (SQLiteStatement) -> Unit) = db.useWriterConnection { connection ->
    connection.usePrepared(sql) { statement ->
      bind(statement)
      statement.step()
    }
  }

  /**
   * Inserts one row per key, in order; a repeated key gets its own row.
   */
  private suspend fun request(batchId: Int, vararg keys: String) = keys.forEach { key ->
    insertRow("INSERT INTO RequestedEntry (batchId, requestedKey) VALUES (?, ?)") {
      it.bindLong(1, batchId.toLong())
      it.bindText(2, key)
    }
  }

  private suspend fun lock(vararg keys: String) = keys.forEach { key ->
    insertRow("INSERT INTO RetentionLock (lockKey) VALUES (?)") { it.bindText(1, key) }
  }

  /**
   * Returns only on SQLiteException; any other exception propagates, and a normal return reaches
   * fail.
   */
  private suspend fun assertFailsWithSQLite(block: suspend () -> Unit) {
    try {
      block()
    } catch (e: SQLiteException) {
      return
    }
    fail("expected an SQLiteException")
  }

  private suspend fun evictableKeys(batchSize: Int) = dao.findEvictableEntries(batchSize).map { it.key }

  @Test
  fun insertAsyncReturnsRowidAndKeepsStoredRowOnDuplicateKey() = runBlocking {
    val signed = entry("a", integrity = "sha256-abc")
    // Rowids in an empty table start at 1, separate from the text key.
    assertEquals(1L, dao.insertAsync(signed))
    assertEquals(2L, dao.insertAsync(entry("b")))
    assertEquals(signed, dao.findEntryAndBodyByKey("a"))
    assertEquals(entry("b"), dao.findEntryAndBodyByKey("b"))
    // The duplicate key fails, and the stored row, integrity included, stays unchanged.
    assertFailsWithSQLite { dao.insertAsync(entry("a", size = 9)) }
    assertEquals(signed, dao.findEntryAndBodyByKey("a"))
  }

  @Test
  fun insertListStoresAllOrNothing() = runBlocking {
    dao.insertList(listOf(entry("a"), entry("b")))
    assertEquals(entry("b"), dao.findEntryAndBodyByKey("b"))
    // c alone is valid, yet it is absent afterwards, so the list is written all or nothing.
    assertFailsWithSQLite { dao.insertList(listOf(entry("c"), entry("a", size = 9))) }
    assertNull(dao.findEntryAndBodyByKey("c"))
    assertEquals(entry("a"), dao.findEntryAndBodyByKey("a"))
  }

  @Test
  fun upsertListOverwritesEveryColumnAndInserts() = runBlocking {
    dao.insertAsync(entry("a", integrity = "sha256-abc"))
    // Every column differs from the stored row, including integrity going back to null.
    val replaced = CacheEntry("a", "https://h/other", "Not Modified", 304, 9, 8, 7, 6, null, "h: new", "file:///new", 5, 4)
    dao.upsertList(listOf(replaced, entry("b")))
    assertEquals(replaced, dao.findEntryAndBodyByKey("a"))
    assertEquals(entry("b"), dao.findEntryAndBodyByKey("b"))
  }

  @Test
  fun updateListChangesStoredRowsAndSkipsUnknownKeys() = runBlocking {
    dao.insertList(listOf(entry("a"), entry("b")))
    val changed = entry("a", lastAccessed = 5, size = 70, integrity = "sha256-abc").copy(url = "https://h/moved")
    // The unknown key matches no row and is not inserted.
    dao.updateList(listOf(changed, entry("unknown")))
    assertEquals(changed, dao.findEntryAndBodyByKey("a"))
    assertEquals(entry("b"), dao.findEntryAndBodyByKey("b"))
    assertNull(dao.findEntryAndBodyByKey("unknown"))
  }

  @Test
  fun deleteMatchesOnKeyAndSkipsUnknownKeys() = runBlocking {
    dao.insertList(listOf(entry("a"), entry("b")))
    // Only the key has to match; the url and size differ here.
    dao.delete(listOf(entry("a", size = 9).copy(url = "https://h/elsewhere"), entry("unknown")))
    assertNull(dao.findEntryAndBodyByKey("a"))
    assertEquals(entry("b"), dao.findEntryAndBodyByKey("b"))
  }

  @Test
  fun findByUrlAndByKeyGiveTheEntryOrNull() = runBlocking {
    dao.insertList(listOf(entry("a"), entry("b")))
    assertEquals(entry("b"), dao.findByUrlAsync("https://h/b"))
    assertEquals(entry("a"), dao.findEntryAndBodyByKey("a"))
    assertNull(dao.findByUrlAsync("https://h/none"))
    assertNull(dao.findEntryAndBodyByKey("none"))
  }

  @Test
  fun findByRequestBatchIdGivesStoredEntriesOfTheBatchOnce() = runBlocking {
    dao.insertList(listOf(entry("a"), entry("b"), entry("c")))
    // a is requested twice and missing has no entry, yet the result holds a once; sorting removes
    // any dependence on query order.
    request(1, "a", "a", "b", "missing")
    request(2, "c")
    assertEquals(listOf(entry("a"), entry("b")), dao.findByRequestBatchId(1).sortedBy { it.key })
  }

  @Test
  fun findEntriesWithLockGivesLockedKeysOncePerRequest() = runBlocking {
    request(1, "a", "a", "b", "c")
    request(2, "d")
    lock("a", "b", "b", "d")
    // b's two locks do not double it, while a's two requests do.
    assertEquals(listOf("a", "a", "b"), dao.findEntriesWithLock(1).sorted())
  }

  @Test
  fun findEvictableEntriesSkipsLockedOrdersByAccessAndLimits() = runBlocking {
    // The second argument is lastAccessed; d is oldest at 5 but locked, which leaves b at 10, c at
    // 20 and a at 30.
    dao.insertList(listOf(entry("a", 30), entry("b", 10), entry("c", 20), entry("d", 5)))
    lock("d")
    assertEquals(listOf("b", "c"), evictableKeys(2))
    assertEquals(emptyList<String>(), evictableKeys(0))
    // A batchSize of -1 returns every unlocked entry, in access order.
    assertEquals(listOf("b", "c", "a"), evictableKeys(-1))
  }

  @Test
  fun totalEvictableSizeSumsUnlockedEntriesOrGivesZero() = runBlocking {
    dao.insertList(listOf(entry("a", size = 100), entry("b", size = 20), entry("c", size = 3)))
    lock("b")
    // Sums storageSize, 100 + 3; summing uncompressedSize would have given 206.
    assertEquals(103L, dao.totalEvictableSize())
    lock("a", "c")
    // With every entry locked, the sum is 0, not null.
    assertEquals(0L, dao.totalEvictableSize())
  }

  @Test
  fun getEntryUrlsInOrderPagesByKey() = runBlocking {
    dao.insertList(listOf(entry("c"), entry("a"), entry("d"), entry("b")))
    // Sorted by key as a, b, c, d, offset 1 with limit 2 gives b and c.
    assertEquals(listOf("https://h/b", "https://h/c"), dao.getEntryUrlsInOrder(1, 2))
    // A limit of -1 returns the rest, starting from offset 2.
    assertEquals(listOf("https://h/c", "https://h/d"), dao.getEntryUrlsInOrder(2, -1))
  }

  @Test
  fun updateLastAccessedTimeChangesOnlyLastAccessedAndEvictionOrder() = runBlocking {
    dao.insertList(listOf(entry("a", 10), entry("b", 20)))
    dao.updateLastAccessedTime("a", 30)
    assertEquals(entry("a", 30), dao.findEntryAndBodyByKey("a"))
    assertEquals(entry("b", 20), dao.findEntryAndBodyByKey("b"))
    // a, now at 30, follows b at 20.
    assertEquals(listOf("b", "a"), evictableKeys(-1))
  }

  @Test
  fun updateValidationChangesHeadersAndBothTimesOnly() = runBlocking {
    dao.insertList(listOf(entry("a", 10), entry("b", 20)))
    // The arguments run headers, lastValidated 40, lastAccessed 50; entry's second argument is
    // lastAccessed, hence the 50 there.
    dao.updateValidation("a", "h: revalidated", 40, 50)
    assertEquals(entry("a", 50).copy(responseHeaders = "h: revalidated", lastValidated = 40), dao.findEntryAndBodyByKey("a"))
    assertEquals(entry("b", 20), dao.findEntryAndBodyByKey("b"))
  }
}
