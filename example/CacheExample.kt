/*
 * Opens the database at args[0], upserts three entries, bumps one entry's access time, then prints
 * a url lookup and the results of the eviction queries.
 */
package com.mineza.libcache.example

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.mineza.libcache.db.CacheDatabase
import com.mineza.libcache.db.entities.CacheEntry
import kotlinx.coroutines.runBlocking

/** Opens the cache at the path given, stores three entries, touches one and reads them back. */
fun main(args: Array<String>) = runBlocking {
  val db = Room.databaseBuilder<CacheDatabase>(args[0]).setDriver(BundledSQLiteDriver()).build()
  val dao = db.cacheEntryDao()
  // lastAccessed comes from the index: a is 1000, b is 1001, c is 1002.
  dao.upsertList(
    listOf("a" to 120L, "b" to 4096L, "c" to 800L).mapIndexed { i, (name, size) ->
      CacheEntry(
        "GET:$name", "https://example.com/$name", "OK", 200, 0, 0, 1000L + i, 1000L, null,
        "Content-Type: text/plain", "file:///cache/$name", size, size * 2,
      )
    }
  )
  // a now sorts after c, so the eviction order is b, c, a.
  dao.updateLastAccessedTime("GET:a", 2000L)
  println("by url: ${dao.findByUrlAsync("https://example.com/b")}")
  dao.findEvictableEntries(10).forEach { println("evictable: ${it.key} lastAccessed=${it.lastAccessed}") }
  // Sums storageSize: 120 + 4096 + 800 = 5016.
  println("total evictable size: ${dao.totalEvictableSize()}")
  db.close()
}
