// Stand-in for androidx.sqlite:sqlite-bundled-jvm's BundledSQLiteDriver, which is not served here.
// It hands every call on to org.xerial:sqlite-jdbc, and holds only the members Room calls. Where
// the real driver is served, it replaces this file unchanged for its callers.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLITE_DATA_TEXT
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

public class BundledSQLiteDriver : SQLiteDriver {
  override fun open(fileName: String): SQLiteConnection =
    JdbcConnection(sqlite { DriverManager.getConnection("jdbc:sqlite:$fileName") })
}

/** Runs a JDBC call and reports its failure as the SQLiteException that Room expects. */
private inline fun <T> sqlite(block: () -> T): T =
  try {
    block()
  } catch (e: SQLException) {
    throw SQLiteException(e.message ?: e.toString())
  }

private class JdbcConnection(private val connection: Connection) : SQLiteConnection {
  // JDBC stays in auto-commit mode and Room sends BEGIN, COMMIT and ROLLBACK as SQL, so the open
  // transaction is followed from the statements that ran.
  var inTransaction: Boolean = false

  override fun inTransaction(): Boolean = inTransaction

  override fun prepare(sql: String): SQLiteStatement =
    JdbcStatement(this, sqlite { connection.prepareStatement(sql) }, sql)

  override fun close() = sqlite { connection.close() }
}

private class JdbcStatement(
  private val connection: JdbcConnection,
  private val statement: PreparedStatement,
  private val sql: String,
) : SQLiteStatement {
  // Room reads names before the first step and after a reset, when sqlite-jdbc's metadata is no
  // longer usable, so they are read once here. A statement with no result columns throws.
  private val columnNames: List<String> =
    try {
      val meta = statement.metaData
      (1..meta.columnCount).map { meta.getColumnLabel(it) }
    } catch (e: SQLException) {
      emptyList()
    }

  private var results: ResultSet? = null

  private fun row(): ResultSet = results ?: throw SQLiteException("no row: step() first")

  override fun bindBlob(index: Int, value: ByteArray) = sqlite { statement.setBytes(index, value) }

  override fun bindDouble(index: Int, value: Double) = sqlite { statement.setDouble(index, value) }

  override fun bindLong(index: Int, value: Long) = sqlite { statement.setLong(index, value) }

  override fun bindText(index: Int, value: String) = sqlite { statement.setString(index, value) }

  override fun bindNull(index: Int) = sqlite { statement.setNull(index, Types.NULL) }

  override fun getBlob(index: Int): ByteArray = sqlite { row().getBytes(index + 1) ?: ByteArray(0) }

  override fun getDouble(index: Int): Double = sqlite { row().getDouble(index + 1) }

  override fun getLong(index: Int): Long = sqlite { row().getLong(index + 1) }

  override fun getText(index: Int): String = sqlite { row().getString(index + 1) ?: "" }

  override fun isNull(index: Int): Boolean = sqlite { row().getObject(index + 1) == null }

  override fun getColumnCount(): Int = columnNames.size

  override fun getColumnName(index: Int): String = columnNames[index]

  override fun getColumnType(index: Int): Int =
    when (sqlite { row().getObject(index + 1) }) {
      null -> SQLITE_DATA_NULL
      is Long, is Int -> SQLITE_DATA_INTEGER
      is Double, is Float -> SQLITE_DATA_FLOAT
      is ByteArray -> SQLITE_DATA_BLOB
      else -> SQLITE_DATA_TEXT
    }

  override fun step(): Boolean = sqlite {
    if (columnNames.isEmpty()) {
      statement.execute()
      val head = sql.trimStart()
      when {
        head.startsWith("BEGIN", true) -> connection.inTransaction = true
        head.startsWith("COMMIT", true) || head.startsWith("END", true) -> connection.inTransaction = false
        head.startsWith("ROLLBACK", true) && !head.contains(" TO ", true) -> connection.inTransaction = false
      }
      false
    } else {
      (results ?: statement.executeQuery().also { results = it }).next()
    }
  }

  override fun reset() = sqlite {
    results?.close()
    results = null
  }

  override fun clearBindings() = sqlite { statement.clearParameters() }

  override fun close() = sqlite {
    results?.close()
    statement.close()
  }
}
