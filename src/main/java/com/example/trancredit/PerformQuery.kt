/*
 * Runs one SQL string against DatabaseManager.database and wraps the outcome in a QueryResult.
 * Statements whose trimmed text starts with SELECT, in any case, are read row by row into
 * column-name maps. All other statements go through execSQL and return empty data. A null database
 * or any thrown exception gives success false with an error message, so no exception reaches the
 * caller.
 */
package com.example.trancredit

internal fun performQuery(query: String, params: Array<out String>?): DatabaseManager.QueryResult {
    return try {
        val db = DatabaseManager.database
        if (db != null) {
            val trimmedQuery = query.trim().uppercase()

            if (trimmedQuery.startsWith("SELECT")) {
                // SELECT query
                val cursor = db.rawQuery(query, params)
                val result = mutableListOf<Map<String, String?>>()

                try {
                    while (cursor.moveToNext()) {
                        val row = mutableMapOf<String, String?>()
                        // Every column is read as a string, and SQL NULL stays null. If two
                        // columns share a name, the later one overwrites the earlier one in the
                        // row map.
                        for (i in 0 until cursor.columnCount) {
                            val columnName = cursor.getColumnName(i)
                            val value = cursor.getString(i)
                            row[columnName] = value
                        }
                        result.add(row)
                    }
                } finally {
                    // The cursor is closed even when reading a row throws.
                    cursor.close()
                }

                DatabaseManager.QueryResult(
                    success = true,
                    data = result as List<Map<String, Any>>
                )
            } else {
                // INSERT, UPDATE, DELETE, etc.
                if (params != null) {
                    // execSQL returns no row count, so non-SELECT results carry only the success
                    // flag.
                    db.execSQL(query, params)
                } else {
                    db.execSQL(query)
                }

                DatabaseManager.QueryResult(
                    success = true,
                    data = emptyList()
                )
            }
        } else {
            DatabaseManager.QueryResult(
                success = false,
                data = emptyList(),
                error = "Database not initialized"
            )
        }
    } catch (e: Exception) {
        DatabaseManager.QueryResult(
            success = false,
            data = emptyList(),
            error = "Query execution failed: ${e.message}"
        )
    }
}
