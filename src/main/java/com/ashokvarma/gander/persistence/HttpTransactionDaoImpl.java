/*
 * Stores, changes, deletes and reads HttpTransaction rows in the HttpTransaction table of a
 * RoomDatabase, moving each entity field to its own column and back. Writes go through insert and
 * update adapters and two shared delete statements, all built once in the constructor, and each
 * write runs in its own database transaction. Reads come in three shapes: a paged factory over
 * every column, a LiveData that re-runs a single-row query whenever the table changes, and four
 * paged searches that return only a 14-column summary. Dates and headers pass through
 * TransactionConverters in both directions, and the two plain-text flags are stored as 1 or 0.
 */
package com.ashokvarma.gander.persistence;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.paging.LimitOffsetDataSource;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements the abstract data access methods of HttpTransactionDao against the one database given
 * to the constructor. Every adapter, shared statement, query executor and invalidation tracker
 * used below comes from that database, so all reads and writes of an instance go to the same
 * place.
 */
public final class HttpTransactionDaoImpl extends HttpTransactionDao {
  /**
   * Source of transactions, compiled statements, cursors, the query executor and the invalidation
   * tracker for every method below.
   */
  private final RoomDatabase __db;

  /**
   * Insert helper that owns the INSERT OR REPLACE text and the mapping of entity fields onto its
   * 23 placeholders.
   */
  private final EntityInsertionAdapter<HttpTransaction> __insertionAdapterOfHttpTransaction;

  /**
   * Update helper whose statement binds the same 23 values as the insert helper, then the id once
   * more for its WHERE clause.
   */
  private final EntityDeletionOrUpdateAdapter<HttpTransaction> __updateAdapterOfHttpTransaction;

  /**
   * Reusable delete-by-cutoff statement; each acquire must be matched by a release, which
   * deleteOlderThan does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteBefore;

  /**
   * Reusable statement without placeholders that removes every row; deleteAll acquires and
   * releases it around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds the four write helpers up front. Each one only supplies its SQL text and, for the
   * adapters, how to bind an entity, while the Room base classes compile the statement and reuse
   * it across calls.
   */
  public HttpTransactionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHttpTransaction = new EntityInsertionAdapter<HttpTransaction>(__db) {
      // nullif(?, 0) turns an id of 0 into NULL, so an entity that has no key yet is not written
      // with a literal 0 key, while any other id is written as given. OR REPLACE means a nonzero
      // id that already exists overwrites that row instead of failing. For example, id 0 binds
      // NULL and id 42 replaces row 42 if one is present. The order of the column list fixes the
      // placeholder numbers 1 to 23 that bind uses.
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `HttpTransaction`(`id`,`request_date`,`response_date`,`took_ms`,`protocol`,`method`,`url`,`host`,`path`,`scheme`,`request_content_length`,`request_content_type`,`request_headers`,`request_body`,`request_body_is_plain_text`,`response_code`,`response_message`,`error`,`response_content_length`,`response_content_type`,`response_headers`,`response_body`,`response_body_is_plain_text`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the placeholders in exactly the column order of the INSERT text above, so adding or
      // moving a column means changing both places together. The nullable Long and Integer fields
      // are checked before binding because bindLong takes a primitive, and unboxing a null wrapper
      // would throw.
      @Override
      public void bind(SupportSQLiteStatement stmt, HttpTransaction value) {
        // The primitive id goes in unchecked; the nullif in the SQL, not this line, decides
        // whether 0 becomes NULL.
        stmt.bindLong(1, value.getId());
        // The request date becomes a Long through TransactionConverters.fromDate, the same
        // conversion deleteOlderThan applies to its cutoff, so stored dates and the cutoff are
        // compared like for like. A null conversion result is stored as NULL.
        final Long _tmp;
        _tmp = TransactionConverters.fromDate(value.getRequestDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = TransactionConverters.fromDate(value.getResponseDate());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        // took_ms is a nullable Long. A missing duration is stored as NULL instead of 0, which
        // keeps "unknown" apart from "zero milliseconds" when the readers below load it again.
        if (value.getTookMs() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTookMs());
        }
        // A missing string field is stored as NULL, and the readers get it back as null through
        // Cursor.getString, so null round-trips for every string column.
        if (value.getProtocol() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProtocol());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMethod());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        if (value.getHost() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getHost());
        }
        if (value.getPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPath());
        }
        if (value.getScheme() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getScheme());
        }
        // The content length is nullable like took_ms, so NULL marks an unknown length and 0 marks
        // a real empty body.
        if (value.getRequestContentLength() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getRequestContentLength());
        }
        if (value.getRequestContentType() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getRequestContentType());
        }
        // TransactionConverters.fromHeaders flattens the header collection into one string. The
        // readers rebuild it with toHeaders, so any change to one conversion has to stay readable
        // by the other.
        final String _tmp_2;
        _tmp_2 = TransactionConverters.fromHeaders(value.getRequestHeaders());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        if (value.getRequestBody() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRequestBody());
        }
        // The primitive flag is encoded as 1 for true and 0 for false. The readers treat any
        // nonzero stored value as true.
        final int _tmp_3;
        _tmp_3 = value.isRequestBodyIsPlainText() ? 1 : 0;
        stmt.bindLong(15, _tmp_3);
        // The response code is a nullable Integer widened to long for binding. A NULL code lets a
        // transaction without a response stay apart from one that got a real code.
        if (value.getResponseCode() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getResponseCode());
        }
        if (value.getResponseMessage() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getResponseMessage());
        }
        if (value.getError() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getError());
        }
        if (value.getResponseContentLength() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getResponseContentLength());
        }
        if (value.getResponseContentType() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getResponseContentType());
        }
        // The response headers use the same string conversion as the request headers at
        // placeholder 13, here bound to placeholder 21.
        final String _tmp_4;
        _tmp_4 = TransactionConverters.fromHeaders(value.getResponseHeaders());
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        if (value.getResponseBody() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getResponseBody());
        }
        // The response flag uses the same 1/0 encoding and fills the last insert placeholder, 23.
        final int _tmp_5;
        _tmp_5 = value.isResponseBodyIsPlainText() ? 1 : 0;
        stmt.bindLong(23, _tmp_5);
      }
    };
    // UPDATE OR REPLACE rewrites every column of the row whose id matches placeholder 24. When no
    // row has that id the statement changes nothing and the reported count is 0, because an UPDATE
    // does not add rows; callers that need a new row use insert.
    this.__updateAdapterOfHttpTransaction = new EntityDeletionOrUpdateAdapter<HttpTransaction>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR REPLACE `HttpTransaction` SET `id` = ?,`request_date` = ?,`response_date` = ?,`took_ms` = ?,`protocol` = ?,`method` = ?,`url` = ?,`host` = ?,`path` = ?,`scheme` = ?,`request_content_length` = ?,`request_content_type` = ?,`request_headers` = ?,`request_body` = ?,`request_body_is_plain_text` = ?,`response_code` = ?,`response_message` = ?,`error` = ?,`response_content_length` = ?,`response_content_type` = ?,`response_headers` = ?,`response_body` = ?,`response_body_is_plain_text` = ? WHERE `id` = ?";
      }

      // Binds placeholders 1 to 23 exactly as the insert adapter does, field for field, so a new
      // column has to be added to both bind methods and both SQL strings.
      @Override
      public void bind(SupportSQLiteStatement stmt, HttpTransaction value) {
        // The id is bound here for SET and again at 24 for WHERE. With id 7 the statement reads
        // SET id = 7 ... WHERE id = 7, so the key of the row stays unchanged.
        stmt.bindLong(1, value.getId());
        final Long _tmp;
        _tmp = TransactionConverters.fromDate(value.getRequestDate());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = TransactionConverters.fromDate(value.getResponseDate());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        if (value.getTookMs() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTookMs());
        }
        if (value.getProtocol() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getProtocol());
        }
        if (value.getMethod() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMethod());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
        if (value.getHost() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getHost());
        }
        if (value.getPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPath());
        }
        if (value.getScheme() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getScheme());
        }
        if (value.getRequestContentLength() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getRequestContentLength());
        }
        if (value.getRequestContentType() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getRequestContentType());
        }
        final String _tmp_2;
        _tmp_2 = TransactionConverters.fromHeaders(value.getRequestHeaders());
        if (_tmp_2 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_2);
        }
        if (value.getRequestBody() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRequestBody());
        }
        final int _tmp_3;
        _tmp_3 = value.isRequestBodyIsPlainText() ? 1 : 0;
        stmt.bindLong(15, _tmp_3);
        if (value.getResponseCode() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindLong(16, value.getResponseCode());
        }
        if (value.getResponseMessage() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getResponseMessage());
        }
        if (value.getError() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getError());
        }
        if (value.getResponseContentLength() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, value.getResponseContentLength());
        }
        if (value.getResponseContentType() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getResponseContentType());
        }
        final String _tmp_4;
        _tmp_4 = TransactionConverters.fromHeaders(value.getResponseHeaders());
        if (_tmp_4 == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, _tmp_4);
        }
        if (value.getResponseBody() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getResponseBody());
        }
        final int _tmp_5;
        _tmp_5 = value.isResponseBodyIsPlainText() ? 1 : 0;
        stmt.bindLong(23, _tmp_5);
        // Placeholder 24 picks the row to change and takes the same getId value as placeholder 1.
        stmt.bindLong(24, value.getId());
      }
    };
    // Shared statement for deleteOlderThan. Its one placeholder is the cutoff, compared with a
    // strict less-than, so a row stamped exactly at the cutoff is kept. Rows whose request_date is
    // NULL never satisfy the comparison and are kept as well.
    this.__preparedStmtOfDeleteBefore = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM HttpTransaction WHERE request_date < ?";
        return _query;
      }
    };
    // Shared statement with no arguments that empties the whole table, used only by deleteAll.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM HttpTransaction";
        return _query;
      }
    };
  }

  /**
   * Runs the insert inside its own transaction. If insertAndReturnId throws,
   * setTransactionSuccessful is skipped and the endTransaction in finally rolls the change back.
   * Otherwise it returns the row id that the insert reports, which the caller can use as the new
   * key when the entity went in with id 0.
   */
  @Override
  long insert(final HttpTransaction transaction) {
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfHttpTransaction.insertAndReturnId(transaction);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Applies the update adapter to one entity in its own transaction and returns how many rows the
   * statement changed, 0 when no row has the entity's id. The change is committed only if handle
   * returns normally, and finally ends the transaction on every path.
   */
  @Override
  int update(final HttpTransaction transaction) {
    __db.beginTransaction();
    try {
      // The total starts at 0 and gets the single handle result added, so the return value equals
      // that one count.
      int _total = 0;
      _total += __updateAdapterOfHttpTransaction.handle(transaction);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes every row whose request_date is earlier than the given date and returns how many were
   * removed. The shared statement is acquired before the transaction opens and released only after
   * it ends, in finally, so it goes back to its helper even when the delete throws.
   */
  @Override
  int deleteOlderThan(final Date date) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBefore.acquire();
    __db.beginTransaction();
    try {
      // Placeholder numbering starts at 1, and the cutoff is the only argument of the delete
      // statement.
      int _argIndex = 1;
      final Long _tmp;
      // Converted with the same TransactionConverters.fromDate used when request_date is written.
      // If the conversion gives null, a NULL is bound, request_date < NULL is never true, and the
      // method deletes nothing and returns 0.
      _tmp = TransactionConverters.fromDate(date);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      // executeUpdateDelete returns the number of rows it removed, and that count is the method's
      // result once the transaction is marked successful.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBefore.release(_stmt);
    }
  }

  /**
   * Empties the table in one transaction and returns the number of deleted rows, which is 0 on an
   * already empty table. The shared statement is released in finally after the transaction ends,
   * as in deleteOlderThan.
   */
  @Override
  int deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns a factory of paged data sources over every row with all 23 columns, highest id first.
   * The query statement is acquired once here and shared by every data source the factory creates.
   * Each source is tied to the HttpTransaction table name, so a write to that table invalidates
   * the current source and the pager builds a fresh one from the factory.
   */
  @Override
  DataSource.Factory<Integer, HttpTransaction> getAll() {
    // ORDER BY id DESC puts the highest id first; with ids 1, 2 and 3 in the table the first page
    // starts with 3, then 2, then 1.
    final String _sql = "SELECT * FROM HttpTransaction ORDER BY id DESC";
    // The second argument is the count of bind arguments; 0 matches a query without placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new DataSource.Factory<Integer, HttpTransaction>() {
      @Override
      public LimitOffsetDataSource<HttpTransaction> create() {
        return new LimitOffsetDataSource<HttpTransaction>(__db, _statement, false, "HttpTransaction") {
          @Override
          protected List<HttpTransaction> convertRows(final Cursor _cursor) {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfRequestDate = _cursor.getColumnIndexOrThrow("request_date");
            final int _cursorIndexOfResponseDate = _cursor.getColumnIndexOrThrow("response_date");
            final int _cursorIndexOfTookMs = _cursor.getColumnIndexOrThrow("took_ms");
            final int _cursorIndexOfProtocol = _cursor.getColumnIndexOrThrow("protocol");
            final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
            final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
            final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
            final int _cursorIndexOfRequestContentLength = _cursor.getColumnIndexOrThrow("request_content_length");
            final int _cursorIndexOfRequestContentType = _cursor.getColumnIndexOrThrow("request_content_type");
            final int _cursorIndexOfRequestHeaders = _cursor.getColumnIndexOrThrow("request_headers");
            final int _cursorIndexOfRequestBody = _cursor.getColumnIndexOrThrow("request_body");
            final int _cursorIndexOfRequestBodyIsPlainText = _cursor.getColumnIndexOrThrow("request_body_is_plain_text");
            final int _cursorIndexOfResponseCode = _cursor.getColumnIndexOrThrow("response_code");
            final int _cursorIndexOfResponseMessage = _cursor.getColumnIndexOrThrow("response_message");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfResponseContentLength = _cursor.getColumnIndexOrThrow("response_content_length");
            final int _cursorIndexOfResponseContentType = _cursor.getColumnIndexOrThrow("response_content_type");
            final int _cursorIndexOfResponseHeaders = _cursor.getColumnIndexOrThrow("response_headers");
            final int _cursorIndexOfResponseBody = _cursor.getColumnIndexOrThrow("response_body");
            final int _cursorIndexOfResponseBodyIsPlainText = _cursor.getColumnIndexOrThrow("response_body_is_plain_text");
            // The list is presized to the cursor's row count, and rows are appended in cursor
            // order, so the page keeps the id-descending order of the query.
            final List<HttpTransaction> _result = new ArrayList<HttpTransaction>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final HttpTransaction _item;
              _item = new HttpTransaction();
              final long _tmpId;
              // The id is read as a primitive long without a null check, unlike the nullable
              // columns below.
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              final Date _tmpRequestDate;
              final Long _tmp;
              // Nullable numeric columns are tested with isNull first because getLong returns a
              // primitive that cannot express NULL. A NULL request_date leaves the temporary null,
              // and toDate receives null instead of a converted 0.
              if (_cursor.isNull(_cursorIndexOfRequestDate)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfRequestDate);
              }
              _tmpRequestDate = TransactionConverters.toDate(_tmp);
              _item.setRequestDate(_tmpRequestDate);
              final Date _tmpResponseDate;
              final Long _tmp_1;
              if (_cursor.isNull(_cursorIndexOfResponseDate)) {
                _tmp_1 = null;
              } else {
                _tmp_1 = _cursor.getLong(_cursorIndexOfResponseDate);
              }
              _tmpResponseDate = TransactionConverters.toDate(_tmp_1);
              _item.setResponseDate(_tmpResponseDate);
              final Long _tmpTookMs;
              // The same guard keeps an unknown duration null instead of turning it into 0
              // milliseconds.
              if (_cursor.isNull(_cursorIndexOfTookMs)) {
                _tmpTookMs = null;
              } else {
                _tmpTookMs = _cursor.getLong(_cursorIndexOfTookMs);
              }
              _item.setTookMs(_tmpTookMs);
              final String _tmpProtocol;
              // Cursor.getString returns null for a NULL column, so the string fields need no
              // isNull guard.
              _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
              _item.setProtocol(_tmpProtocol);
              final String _tmpMethod;
              _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
              _item.setMethod(_tmpMethod);
              final String _tmpUrl;
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
              _item.setUrl(_tmpUrl);
              final String _tmpHost;
              _tmpHost = _cursor.getString(_cursorIndexOfHost);
              _item.setHost(_tmpHost);
              final String _tmpPath;
              _tmpPath = _cursor.getString(_cursorIndexOfPath);
              _item.setPath(_tmpPath);
              final String _tmpScheme;
              _tmpScheme = _cursor.getString(_cursorIndexOfScheme);
              _item.setScheme(_tmpScheme);
              final Long _tmpRequestContentLength;
              if (_cursor.isNull(_cursorIndexOfRequestContentLength)) {
                _tmpRequestContentLength = null;
              } else {
                _tmpRequestContentLength = _cursor.getLong(_cursorIndexOfRequestContentLength);
              }
              _item.setRequestContentLength(_tmpRequestContentLength);
              final String _tmpRequestContentType;
              _tmpRequestContentType = _cursor.getString(_cursorIndexOfRequestContentType);
              _item.setRequestContentType(_tmpRequestContentType);
              // Rebuilds the request headers from the stored string with
              // TransactionConverters.toHeaders, the counterpart of the fromHeaders call used on
              // write.
              _item.setRequestHeaders(TransactionConverters.toHeaders(_cursor.getString(_cursorIndexOfRequestHeaders)));
              final String _tmpRequestBody;
              _tmpRequestBody = _cursor.getString(_cursorIndexOfRequestBody);
              _item.setRequestBody(_tmpRequestBody);
              final boolean _tmpRequestBodyIsPlainText;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfRequestBodyIsPlainText);
              // Any nonzero stored value counts as true: 1 gives true and 0 gives false, matching
              // the 1/0 written by the adapters.
              _tmpRequestBodyIsPlainText = _tmp_2 != 0;
              _item.setRequestBodyIsPlainText(_tmpRequestBodyIsPlainText);
              final Integer _tmpResponseCode;
              // Read as an Integer through getInt after an isNull check, so a missing response
              // code stays null and is not confused with a code of 0.
              if (_cursor.isNull(_cursorIndexOfResponseCode)) {
                _tmpResponseCode = null;
              } else {
                _tmpResponseCode = _cursor.getInt(_cursorIndexOfResponseCode);
              }
              _item.setResponseCode(_tmpResponseCode);
              final String _tmpResponseMessage;
              _tmpResponseMessage = _cursor.getString(_cursorIndexOfResponseMessage);
              _item.setResponseMessage(_tmpResponseMessage);
              final String _tmpError;
              _tmpError = _cursor.getString(_cursorIndexOfError);
              _item.setError(_tmpError);
              final Long _tmpResponseContentLength;
              if (_cursor.isNull(_cursorIndexOfResponseContentLength)) {
                _tmpResponseContentLength = null;
              } else {
                _tmpResponseContentLength = _cursor.getLong(_cursorIndexOfResponseContentLength);
              }
              _item.setResponseContentLength(_tmpResponseContentLength);
              final String _tmpResponseContentType;
              _tmpResponseContentType = _cursor.getString(_cursorIndexOfResponseContentType);
              _item.setResponseContentType(_tmpResponseContentType);
              // The response headers are rebuilt with the same conversion as the request headers.
              _item.setResponseHeaders(TransactionConverters.toHeaders(_cursor.getString(_cursorIndexOfResponseHeaders)));
              final String _tmpResponseBody;
              _tmpResponseBody = _cursor.getString(_cursorIndexOfResponseBody);
              _item.setResponseBody(_tmpResponseBody);
              final boolean _tmpResponseBodyIsPlainText;
              final int _tmp_3;
              _tmp_3 = _cursor.getInt(_cursorIndexOfResponseBodyIsPlainText);
              _tmpResponseBodyIsPlainText = _tmp_3 != 0;
              _item.setResponseBodyIsPlainText(_tmpResponseBodyIsPlainText);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Returns a LiveData holding the row with the given id that recomputes on the database's query
   * executor whenever the HttpTransaction table is invalidated. It publishes null when no row has
   * that id. The id is bound once, and the same statement is reused by every recompute.
   */
  @Override
  LiveData<HttpTransaction> getById(final long id) {
    final String _sql = "SELECT * FROM HttpTransaction WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // ComputableLiveData runs compute on the executor passed here rather than on the caller's
    // thread, and getLiveData at the end hands out the LiveData that receives each computed value.
    return new ComputableLiveData<HttpTransaction>(__db.getQueryExecutor()) {
      // Kept in a field because the tracker holds the observer only weakly; this field keeps it
      // alive as long as the computable object lives.
      private InvalidationTracker.Observer _observer;

      @Override
      protected HttpTransaction compute() {
        // The observer is created and registered on the first compute only, so later recomputes do
        // not register more observers.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("HttpTransaction") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // A change to the watched table marks the current value stale and schedules compute
              // again, which re-runs the same query with the same bound id.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The cursor is closed in finally on every path, including an empty result and an
        // exception thrown while mapping columns.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfRequestDate = _cursor.getColumnIndexOrThrow("request_date");
          final int _cursorIndexOfResponseDate = _cursor.getColumnIndexOrThrow("response_date");
          final int _cursorIndexOfTookMs = _cursor.getColumnIndexOrThrow("took_ms");
          final int _cursorIndexOfProtocol = _cursor.getColumnIndexOrThrow("protocol");
          final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
          final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
          final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
          final int _cursorIndexOfRequestContentLength = _cursor.getColumnIndexOrThrow("request_content_length");
          final int _cursorIndexOfRequestContentType = _cursor.getColumnIndexOrThrow("request_content_type");
          final int _cursorIndexOfRequestHeaders = _cursor.getColumnIndexOrThrow("request_headers");
          final int _cursorIndexOfRequestBody = _cursor.getColumnIndexOrThrow("request_body");
          final int _cursorIndexOfRequestBodyIsPlainText = _cursor.getColumnIndexOrThrow("request_body_is_plain_text");
          final int _cursorIndexOfResponseCode = _cursor.getColumnIndexOrThrow("response_code");
          final int _cursorIndexOfResponseMessage = _cursor.getColumnIndexOrThrow("response_message");
          final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
          final int _cursorIndexOfResponseContentLength = _cursor.getColumnIndexOrThrow("response_content_length");
          final int _cursorIndexOfResponseContentType = _cursor.getColumnIndexOrThrow("response_content_type");
          final int _cursorIndexOfResponseHeaders = _cursor.getColumnIndexOrThrow("response_headers");
          final int _cursorIndexOfResponseBody = _cursor.getColumnIndexOrThrow("response_body");
          final int _cursorIndexOfResponseBodyIsPlainText = _cursor.getColumnIndexOrThrow("response_body_is_plain_text");
          final HttpTransaction _result;
          // moveToFirst returns false when no row matches, which gives a null value. Only the
          // first row of the cursor is mapped.
          if(_cursor.moveToFirst()) {
            _result = new HttpTransaction();
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _result.setId(_tmpId);
            final Date _tmpRequestDate;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfRequestDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfRequestDate);
            }
            _tmpRequestDate = TransactionConverters.toDate(_tmp);
            _result.setRequestDate(_tmpRequestDate);
            final Date _tmpResponseDate;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfResponseDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfResponseDate);
            }
            _tmpResponseDate = TransactionConverters.toDate(_tmp_1);
            _result.setResponseDate(_tmpResponseDate);
            final Long _tmpTookMs;
            if (_cursor.isNull(_cursorIndexOfTookMs)) {
              _tmpTookMs = null;
            } else {
              _tmpTookMs = _cursor.getLong(_cursorIndexOfTookMs);
            }
            _result.setTookMs(_tmpTookMs);
            final String _tmpProtocol;
            _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
            _result.setProtocol(_tmpProtocol);
            final String _tmpMethod;
            _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
            _result.setMethod(_tmpMethod);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _result.setUrl(_tmpUrl);
            final String _tmpHost;
            _tmpHost = _cursor.getString(_cursorIndexOfHost);
            _result.setHost(_tmpHost);
            final String _tmpPath;
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
            _result.setPath(_tmpPath);
            final String _tmpScheme;
            _tmpScheme = _cursor.getString(_cursorIndexOfScheme);
            _result.setScheme(_tmpScheme);
            final Long _tmpRequestContentLength;
            if (_cursor.isNull(_cursorIndexOfRequestContentLength)) {
              _tmpRequestContentLength = null;
            } else {
              _tmpRequestContentLength = _cursor.getLong(_cursorIndexOfRequestContentLength);
            }
            _result.setRequestContentLength(_tmpRequestContentLength);
            final String _tmpRequestContentType;
            _tmpRequestContentType = _cursor.getString(_cursorIndexOfRequestContentType);
            _result.setRequestContentType(_tmpRequestContentType);
            // Request headers are rebuilt from their stored string, as in getAll.
            _result.setRequestHeaders(TransactionConverters.toHeaders(_cursor.getString(_cursorIndexOfRequestHeaders)));
            final String _tmpRequestBody;
            _tmpRequestBody = _cursor.getString(_cursorIndexOfRequestBody);
            _result.setRequestBody(_tmpRequestBody);
            final boolean _tmpRequestBodyIsPlainText;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRequestBodyIsPlainText);
            _tmpRequestBodyIsPlainText = _tmp_2 != 0;
            _result.setRequestBodyIsPlainText(_tmpRequestBodyIsPlainText);
            final Integer _tmpResponseCode;
            if (_cursor.isNull(_cursorIndexOfResponseCode)) {
              _tmpResponseCode = null;
            } else {
              _tmpResponseCode = _cursor.getInt(_cursorIndexOfResponseCode);
            }
            _result.setResponseCode(_tmpResponseCode);
            final String _tmpResponseMessage;
            _tmpResponseMessage = _cursor.getString(_cursorIndexOfResponseMessage);
            _result.setResponseMessage(_tmpResponseMessage);
            final String _tmpError;
            _tmpError = _cursor.getString(_cursorIndexOfError);
            _result.setError(_tmpError);
            final Long _tmpResponseContentLength;
            if (_cursor.isNull(_cursorIndexOfResponseContentLength)) {
              _tmpResponseContentLength = null;
            } else {
              _tmpResponseContentLength = _cursor.getLong(_cursorIndexOfResponseContentLength);
            }
            _result.setResponseContentLength(_tmpResponseContentLength);
            final String _tmpResponseContentType;
            _tmpResponseContentType = _cursor.getString(_cursorIndexOfResponseContentType);
            _result.setResponseContentType(_tmpResponseContentType);
            _result.setResponseHeaders(TransactionConverters.toHeaders(_cursor.getString(_cursorIndexOfResponseHeaders)));
            final String _tmpResponseBody;
            _tmpResponseBody = _cursor.getString(_cursorIndexOfResponseBody);
            _result.setResponseBody(_tmpResponseBody);
            final boolean _tmpResponseBodyIsPlainText;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfResponseBodyIsPlainText);
            _tmpResponseBodyIsPlainText = _tmp_3 != 0;
            _result.setResponseBodyIsPlainText(_tmpResponseBodyIsPlainText);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the shared query statement when this object is finalized. The statement has to
      // stay acquired as long as recomputes can happen, so it is not released after each compute.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Paged search over protocol, method, url, both bodies, response message and response code,
   * highest id first. Both patterns go to LIKE unchanged, so any wildcards must already be in
   * them: query is compared with protocol, method and response_code, and uppercaseQuery with url,
   * request_body, response_body and response_message. A null pattern binds NULL, and the terms
   * using it match no row.
   */
  @Override
  DataSource.Factory<Integer, HttpTransaction> searchFull(String query, String uppercaseQuery) {
    // Only 14 summary columns are selected, so protocol, response date, content types, headers,
    // bodies and response message are never filled on entities built by this search.
    final String _sql = "SELECT id, method, url, path, host, scheme, request_date, error, response_code, took_ms, request_content_length, response_content_length, request_body_is_plain_text, response_body_is_plain_text FROM HttpTransaction WHERE protocol LIKE ? OR method LIKE ? OR url LIKE ? OR request_body LIKE ? OR response_body LIKE ? OR response_message LIKE ? OR response_code LIKE ? ORDER BY id DESC";
    // 7 is the bind argument count and has to equal the number of ? marks in the query above.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 7);
    // Placeholders follow the order of the terms in the WHERE clause. With query "%GET%" and
    // uppercaseQuery "%API%", a row whose method is GET matches through placeholder 2, and a row
    // whose url contains API matches through placeholder 3.
    int _argIndex = 1;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 3;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    _argIndex = 4;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    _argIndex = 5;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    _argIndex = 6;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    // Placeholder 7 compares response_code with query. SQLite matches the number as text under
    // LIKE, so "%40%" matches a stored 404.
    _argIndex = 7;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    // Same factory shape as getAll: one statement shared by every source the factory creates, and
    // each source is invalidated by writes to the HttpTransaction table.
    return new DataSource.Factory<Integer, HttpTransaction>() {
      @Override
      public LimitOffsetDataSource<HttpTransaction> create() {
        return new LimitOffsetDataSource<HttpTransaction>(__db, _statement, false, "HttpTransaction") {
          @Override
          protected List<HttpTransaction> convertRows(final Cursor _cursor) {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
            final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
            final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
            final int _cursorIndexOfRequestDate = _cursor.getColumnIndexOrThrow("request_date");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfResponseCode = _cursor.getColumnIndexOrThrow("response_code");
            final int _cursorIndexOfTookMs = _cursor.getColumnIndexOrThrow("took_ms");
            final int _cursorIndexOfRequestContentLength = _cursor.getColumnIndexOrThrow("request_content_length");
            final int _cursorIndexOfResponseContentLength = _cursor.getColumnIndexOrThrow("response_content_length");
            final int _cursorIndexOfRequestBodyIsPlainText = _cursor.getColumnIndexOrThrow("request_body_is_plain_text");
            final int _cursorIndexOfResponseBodyIsPlainText = _cursor.getColumnIndexOrThrow("response_body_is_plain_text");
            final List<HttpTransaction> _result = new ArrayList<HttpTransaction>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final HttpTransaction _item;
              _item = new HttpTransaction();
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              final String _tmpMethod;
              _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
              _item.setMethod(_tmpMethod);
              final String _tmpUrl;
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
              _item.setUrl(_tmpUrl);
              final String _tmpPath;
              _tmpPath = _cursor.getString(_cursorIndexOfPath);
              _item.setPath(_tmpPath);
              final String _tmpHost;
              _tmpHost = _cursor.getString(_cursorIndexOfHost);
              _item.setHost(_tmpHost);
              final String _tmpScheme;
              _tmpScheme = _cursor.getString(_cursorIndexOfScheme);
              _item.setScheme(_tmpScheme);
              final Date _tmpRequestDate;
              final Long _tmp;
              // Same isNull guard as in getAll, so a missing request date stays null instead of a
              // converted 0.
              if (_cursor.isNull(_cursorIndexOfRequestDate)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfRequestDate);
              }
              _tmpRequestDate = TransactionConverters.toDate(_tmp);
              _item.setRequestDate(_tmpRequestDate);
              final String _tmpError;
              _tmpError = _cursor.getString(_cursorIndexOfError);
              _item.setError(_tmpError);
              final Integer _tmpResponseCode;
              if (_cursor.isNull(_cursorIndexOfResponseCode)) {
                _tmpResponseCode = null;
              } else {
                _tmpResponseCode = _cursor.getInt(_cursorIndexOfResponseCode);
              }
              _item.setResponseCode(_tmpResponseCode);
              final Long _tmpTookMs;
              if (_cursor.isNull(_cursorIndexOfTookMs)) {
                _tmpTookMs = null;
              } else {
                _tmpTookMs = _cursor.getLong(_cursorIndexOfTookMs);
              }
              _item.setTookMs(_tmpTookMs);
              final Long _tmpRequestContentLength;
              if (_cursor.isNull(_cursorIndexOfRequestContentLength)) {
                _tmpRequestContentLength = null;
              } else {
                _tmpRequestContentLength = _cursor.getLong(_cursorIndexOfRequestContentLength);
              }
              _item.setRequestContentLength(_tmpRequestContentLength);
              final Long _tmpResponseContentLength;
              if (_cursor.isNull(_cursorIndexOfResponseContentLength)) {
                _tmpResponseContentLength = null;
              } else {
                _tmpResponseContentLength = _cursor.getLong(_cursorIndexOfResponseContentLength);
              }
              _item.setResponseContentLength(_tmpResponseContentLength);
              final boolean _tmpRequestBodyIsPlainText;
              final int _tmp_1;
              // The plain-text flags are part of the summary columns and decode the same way as in
              // getAll: nonzero means true.
              _tmp_1 = _cursor.getInt(_cursorIndexOfRequestBodyIsPlainText);
              _tmpRequestBodyIsPlainText = _tmp_1 != 0;
              _item.setRequestBodyIsPlainText(_tmpRequestBodyIsPlainText);
              final boolean _tmpResponseBodyIsPlainText;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfResponseBodyIsPlainText);
              _tmpResponseBodyIsPlainText = _tmp_2 != 0;
              _item.setResponseBodyIsPlainText(_tmpResponseBodyIsPlainText);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Same as searchFull without the response_body and response_message terms. It has 5
   * placeholders: query at 1, 2 and 5 for protocol, method and response_code, and uppercaseQuery
   * at 3 and 4 for url and request_body.
   */
  @Override
  DataSource.Factory<Integer, HttpTransaction> searchRequestBody(String query, String uppercaseQuery) {
    final String _sql = "SELECT id, method, url, path, host, scheme, request_date, error, response_code, took_ms, request_content_length, response_content_length, request_body_is_plain_text, response_body_is_plain_text FROM HttpTransaction WHERE protocol LIKE ? OR method LIKE ? OR url LIKE ? OR request_body LIKE ? OR response_code LIKE ? ORDER BY id DESC";
    // 5 matches the number of ? marks in the query above; adding a search term means raising this
    // count and adding a bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 3;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    _argIndex = 4;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    // The last placeholder compares response_code with query, so reordering the WHERE terms means
    // renumbering these binds.
    _argIndex = 5;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    // Rows go through the same 14-column summary mapping as searchFull, so the request body is
    // matched by the query but not returned on the entity.
    return new DataSource.Factory<Integer, HttpTransaction>() {
      @Override
      public LimitOffsetDataSource<HttpTransaction> create() {
        return new LimitOffsetDataSource<HttpTransaction>(__db, _statement, false, "HttpTransaction") {
          // Fields outside the selected 14 columns, including both bodies and all headers, are
          // never set on the returned entities.
          @Override
          protected List<HttpTransaction> convertRows(final Cursor _cursor) {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
            final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
            final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
            final int _cursorIndexOfRequestDate = _cursor.getColumnIndexOrThrow("request_date");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfResponseCode = _cursor.getColumnIndexOrThrow("response_code");
            final int _cursorIndexOfTookMs = _cursor.getColumnIndexOrThrow("took_ms");
            final int _cursorIndexOfRequestContentLength = _cursor.getColumnIndexOrThrow("request_content_length");
            final int _cursorIndexOfResponseContentLength = _cursor.getColumnIndexOrThrow("response_content_length");
            final int _cursorIndexOfRequestBodyIsPlainText = _cursor.getColumnIndexOrThrow("request_body_is_plain_text");
            final int _cursorIndexOfResponseBodyIsPlainText = _cursor.getColumnIndexOrThrow("response_body_is_plain_text");
            final List<HttpTransaction> _result = new ArrayList<HttpTransaction>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final HttpTransaction _item;
              _item = new HttpTransaction();
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              final String _tmpMethod;
              _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
              _item.setMethod(_tmpMethod);
              final String _tmpUrl;
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
              _item.setUrl(_tmpUrl);
              final String _tmpPath;
              _tmpPath = _cursor.getString(_cursorIndexOfPath);
              _item.setPath(_tmpPath);
              final String _tmpHost;
              _tmpHost = _cursor.getString(_cursorIndexOfHost);
              _item.setHost(_tmpHost);
              final String _tmpScheme;
              _tmpScheme = _cursor.getString(_cursorIndexOfScheme);
              _item.setScheme(_tmpScheme);
              final Date _tmpRequestDate;
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfRequestDate)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfRequestDate);
              }
              _tmpRequestDate = TransactionConverters.toDate(_tmp);
              _item.setRequestDate(_tmpRequestDate);
              final String _tmpError;
              _tmpError = _cursor.getString(_cursorIndexOfError);
              _item.setError(_tmpError);
              final Integer _tmpResponseCode;
              if (_cursor.isNull(_cursorIndexOfResponseCode)) {
                _tmpResponseCode = null;
              } else {
                _tmpResponseCode = _cursor.getInt(_cursorIndexOfResponseCode);
              }
              _item.setResponseCode(_tmpResponseCode);
              final Long _tmpTookMs;
              if (_cursor.isNull(_cursorIndexOfTookMs)) {
                _tmpTookMs = null;
              } else {
                _tmpTookMs = _cursor.getLong(_cursorIndexOfTookMs);
              }
              _item.setTookMs(_tmpTookMs);
              final Long _tmpRequestContentLength;
              if (_cursor.isNull(_cursorIndexOfRequestContentLength)) {
                _tmpRequestContentLength = null;
              } else {
                _tmpRequestContentLength = _cursor.getLong(_cursorIndexOfRequestContentLength);
              }
              _item.setRequestContentLength(_tmpRequestContentLength);
              final Long _tmpResponseContentLength;
              if (_cursor.isNull(_cursorIndexOfResponseContentLength)) {
                _tmpResponseContentLength = null;
              } else {
                _tmpResponseContentLength = _cursor.getLong(_cursorIndexOfResponseContentLength);
              }
              _item.setResponseContentLength(_tmpResponseContentLength);
              final boolean _tmpRequestBodyIsPlainText;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfRequestBodyIsPlainText);
              _tmpRequestBodyIsPlainText = _tmp_1 != 0;
              _item.setRequestBodyIsPlainText(_tmpRequestBodyIsPlainText);
              final boolean _tmpResponseBodyIsPlainText;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfResponseBodyIsPlainText);
              _tmpResponseBodyIsPlainText = _tmp_2 != 0;
              _item.setResponseBodyIsPlainText(_tmpResponseBodyIsPlainText);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Same as searchFull without the request_body term. It has 6 placeholders: query at 1, 2 and 6
   * for protocol, method and response_code, and uppercaseQuery at 3, 4 and 5 for url,
   * response_body and response_message.
   */
  @Override
  DataSource.Factory<Integer, HttpTransaction> searchResponseBody(String query, String uppercaseQuery) {
    final String _sql = "SELECT id, method, url, path, host, scheme, request_date, error, response_code, took_ms, request_content_length, response_content_length, request_body_is_plain_text, response_body_is_plain_text FROM HttpTransaction WHERE protocol LIKE ? OR method LIKE ? OR url LIKE ? OR response_body LIKE ? OR response_message LIKE ? OR response_code LIKE ? ORDER BY id DESC";
    // 6 is the bind argument count and has to match the ? marks of the query above.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 3;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    _argIndex = 4;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    _argIndex = 5;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    // The last placeholder compares response_code with query again; a null query leaves this term
    // and the first two unable to match.
    _argIndex = 6;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    return new DataSource.Factory<Integer, HttpTransaction>() {
      @Override
      public LimitOffsetDataSource<HttpTransaction> create() {
        return new LimitOffsetDataSource<HttpTransaction>(__db, _statement, false, "HttpTransaction") {
          @Override
          protected List<HttpTransaction> convertRows(final Cursor _cursor) {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
            final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
            final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
            final int _cursorIndexOfRequestDate = _cursor.getColumnIndexOrThrow("request_date");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfResponseCode = _cursor.getColumnIndexOrThrow("response_code");
            final int _cursorIndexOfTookMs = _cursor.getColumnIndexOrThrow("took_ms");
            final int _cursorIndexOfRequestContentLength = _cursor.getColumnIndexOrThrow("request_content_length");
            final int _cursorIndexOfResponseContentLength = _cursor.getColumnIndexOrThrow("response_content_length");
            final int _cursorIndexOfRequestBodyIsPlainText = _cursor.getColumnIndexOrThrow("request_body_is_plain_text");
            final int _cursorIndexOfResponseBodyIsPlainText = _cursor.getColumnIndexOrThrow("response_body_is_plain_text");
            final List<HttpTransaction> _result = new ArrayList<HttpTransaction>(_cursor.getCount());
            // Each cursor row becomes a new summary entity with the same field mapping as the
            // other searches.
            while(_cursor.moveToNext()) {
              final HttpTransaction _item;
              _item = new HttpTransaction();
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              final String _tmpMethod;
              _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
              _item.setMethod(_tmpMethod);
              final String _tmpUrl;
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
              _item.setUrl(_tmpUrl);
              final String _tmpPath;
              _tmpPath = _cursor.getString(_cursorIndexOfPath);
              _item.setPath(_tmpPath);
              final String _tmpHost;
              _tmpHost = _cursor.getString(_cursorIndexOfHost);
              _item.setHost(_tmpHost);
              final String _tmpScheme;
              _tmpScheme = _cursor.getString(_cursorIndexOfScheme);
              _item.setScheme(_tmpScheme);
              final Date _tmpRequestDate;
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfRequestDate)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfRequestDate);
              }
              _tmpRequestDate = TransactionConverters.toDate(_tmp);
              _item.setRequestDate(_tmpRequestDate);
              final String _tmpError;
              _tmpError = _cursor.getString(_cursorIndexOfError);
              _item.setError(_tmpError);
              final Integer _tmpResponseCode;
              if (_cursor.isNull(_cursorIndexOfResponseCode)) {
                _tmpResponseCode = null;
              } else {
                _tmpResponseCode = _cursor.getInt(_cursorIndexOfResponseCode);
              }
              _item.setResponseCode(_tmpResponseCode);
              final Long _tmpTookMs;
              if (_cursor.isNull(_cursorIndexOfTookMs)) {
                _tmpTookMs = null;
              } else {
                _tmpTookMs = _cursor.getLong(_cursorIndexOfTookMs);
              }
              _item.setTookMs(_tmpTookMs);
              final Long _tmpRequestContentLength;
              if (_cursor.isNull(_cursorIndexOfRequestContentLength)) {
                _tmpRequestContentLength = null;
              } else {
                _tmpRequestContentLength = _cursor.getLong(_cursorIndexOfRequestContentLength);
              }
              _item.setRequestContentLength(_tmpRequestContentLength);
              final Long _tmpResponseContentLength;
              if (_cursor.isNull(_cursorIndexOfResponseContentLength)) {
                _tmpResponseContentLength = null;
              } else {
                _tmpResponseContentLength = _cursor.getLong(_cursorIndexOfResponseContentLength);
              }
              _item.setResponseContentLength(_tmpResponseContentLength);
              final boolean _tmpRequestBodyIsPlainText;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfRequestBodyIsPlainText);
              _tmpRequestBodyIsPlainText = _tmp_1 != 0;
              _item.setRequestBodyIsPlainText(_tmpRequestBodyIsPlainText);
              final boolean _tmpResponseBodyIsPlainText;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfResponseBodyIsPlainText);
              _tmpResponseBodyIsPlainText = _tmp_2 != 0;
              _item.setResponseBodyIsPlainText(_tmpResponseBodyIsPlainText);
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }

  /**
   * Narrowest of the searches. It compares protocol, method and response_code with query and url
   * with uppercaseQuery, with no body or message matching.
   */
  @Override
  DataSource.Factory<Integer, HttpTransaction> searchSummary(String query, String uppercaseQuery) {
    final String _sql = "SELECT id, method, url, path, host, scheme, request_date, error, response_code, took_ms, request_content_length, response_content_length, request_body_is_plain_text, response_body_is_plain_text FROM HttpTransaction WHERE protocol LIKE ? OR method LIKE ? OR url LIKE ? OR response_code LIKE ? ORDER BY id DESC";
    // 4 is the bind argument count, equal to the four ? marks of this query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 2;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    _argIndex = 3;
    if (uppercaseQuery == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uppercaseQuery);
    }
    // Placeholder 4 is response_code; with query "%500%" a row with code 500 matches here even if
    // its url does not match uppercaseQuery.
    _argIndex = 4;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    return new DataSource.Factory<Integer, HttpTransaction>() {
      @Override
      public LimitOffsetDataSource<HttpTransaction> create() {
        return new LimitOffsetDataSource<HttpTransaction>(__db, _statement, false, "HttpTransaction") {
          @Override
          protected List<HttpTransaction> convertRows(final Cursor _cursor) {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfMethod = _cursor.getColumnIndexOrThrow("method");
            final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
            final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
            final int _cursorIndexOfRequestDate = _cursor.getColumnIndexOrThrow("request_date");
            final int _cursorIndexOfError = _cursor.getColumnIndexOrThrow("error");
            final int _cursorIndexOfResponseCode = _cursor.getColumnIndexOrThrow("response_code");
            final int _cursorIndexOfTookMs = _cursor.getColumnIndexOrThrow("took_ms");
            final int _cursorIndexOfRequestContentLength = _cursor.getColumnIndexOrThrow("request_content_length");
            final int _cursorIndexOfResponseContentLength = _cursor.getColumnIndexOrThrow("response_content_length");
            final int _cursorIndexOfRequestBodyIsPlainText = _cursor.getColumnIndexOrThrow("request_body_is_plain_text");
            final int _cursorIndexOfResponseBodyIsPlainText = _cursor.getColumnIndexOrThrow("response_body_is_plain_text");
            final List<HttpTransaction> _result = new ArrayList<HttpTransaction>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final HttpTransaction _item;
              _item = new HttpTransaction();
              final long _tmpId;
              _tmpId = _cursor.getLong(_cursorIndexOfId);
              _item.setId(_tmpId);
              final String _tmpMethod;
              _tmpMethod = _cursor.getString(_cursorIndexOfMethod);
              _item.setMethod(_tmpMethod);
              final String _tmpUrl;
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
              _item.setUrl(_tmpUrl);
              final String _tmpPath;
              _tmpPath = _cursor.getString(_cursorIndexOfPath);
              _item.setPath(_tmpPath);
              final String _tmpHost;
              _tmpHost = _cursor.getString(_cursorIndexOfHost);
              _item.setHost(_tmpHost);
              final String _tmpScheme;
              _tmpScheme = _cursor.getString(_cursorIndexOfScheme);
              _item.setScheme(_tmpScheme);
              final Date _tmpRequestDate;
              final Long _tmp;
              if (_cursor.isNull(_cursorIndexOfRequestDate)) {
                _tmp = null;
              } else {
                _tmp = _cursor.getLong(_cursorIndexOfRequestDate);
              }
              _tmpRequestDate = TransactionConverters.toDate(_tmp);
              _item.setRequestDate(_tmpRequestDate);
              final String _tmpError;
              _tmpError = _cursor.getString(_cursorIndexOfError);
              _item.setError(_tmpError);
              final Integer _tmpResponseCode;
              // As in the other summary mappings, a NULL response code stays null instead of
              // turning into 0.
              if (_cursor.isNull(_cursorIndexOfResponseCode)) {
                _tmpResponseCode = null;
              } else {
                _tmpResponseCode = _cursor.getInt(_cursorIndexOfResponseCode);
              }
              _item.setResponseCode(_tmpResponseCode);
              final Long _tmpTookMs;
              if (_cursor.isNull(_cursorIndexOfTookMs)) {
                _tmpTookMs = null;
              } else {
                _tmpTookMs = _cursor.getLong(_cursorIndexOfTookMs);
              }
              _item.setTookMs(_tmpTookMs);
              final Long _tmpRequestContentLength;
              if (_cursor.isNull(_cursorIndexOfRequestContentLength)) {
                _tmpRequestContentLength = null;
              } else {
                _tmpRequestContentLength = _cursor.getLong(_cursorIndexOfRequestContentLength);
              }
              _item.setRequestContentLength(_tmpRequestContentLength);
              final Long _tmpResponseContentLength;
              if (_cursor.isNull(_cursorIndexOfResponseContentLength)) {
                _tmpResponseContentLength = null;
              } else {
                _tmpResponseContentLength = _cursor.getLong(_cursorIndexOfResponseContentLength);
              }
              _item.setResponseContentLength(_tmpResponseContentLength);
              final boolean _tmpRequestBodyIsPlainText;
              final int _tmp_1;
              _tmp_1 = _cursor.getInt(_cursorIndexOfRequestBodyIsPlainText);
              _tmpRequestBodyIsPlainText = _tmp_1 != 0;
              _item.setRequestBodyIsPlainText(_tmpRequestBodyIsPlainText);
              final boolean _tmpResponseBodyIsPlainText;
              final int _tmp_2;
              _tmp_2 = _cursor.getInt(_cursorIndexOfResponseBodyIsPlainText);
              _tmpResponseBodyIsPlainText = _tmp_2 != 0;
              _item.setResponseBodyIsPlainText(_tmpResponseBodyIsPlainText);
              // Rows are appended in cursor order, so the page keeps the id-descending order of
              // the query.
              _result.add(_item);
            }
            return _result;
          }
        };
      }
    };
  }
}
