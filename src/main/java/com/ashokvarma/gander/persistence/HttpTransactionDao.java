/*
 * Adapts Gander's persistence calls to a Room DAO over HttpTransaction rows.
 * HttpTransactionDaoImpl implements the abstract queries. The package-private methods under
 * Gander's names call those queries. On writes they first copy the incoming
 * PersistentHttpTransaction into an HttpTransaction row by reflection. On reads they cast the
 * row-typed results back to PersistentHttpTransaction. storage(context) joins the pieces: it
 * builds the DAO on Gander's database, wraps it in a PersistentTransactionDao and hands that out
 * through a GanderStorage.
 */
package com.ashokvarma.gander.persistence;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.paging.DataSource;
import androidx.room.RoomDatabase;

import com.ashokvarma.gander.internal.data.GanderStorage;
import com.ashokvarma.gander.internal.data.TransactionDao;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * The DAO that HttpTransactionDaoImpl implements, standing as the Room DAO of Gander's database:
 * storage(context) is Gander's storage on that database, read and written through
 * HttpTransactionDaoImpl.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public abstract class HttpTransactionDao extends RoomTransactionDao {

    // Each call builds a new DAO and wrapper. The database comes from
    // GanderPersistence.getInstance with the application context, not with the context passed in.
    public static GanderStorage storage(Context context) {
        final TransactionDao dao = new PersistentTransactionDao(
                new HttpTransactionDaoImpl((RoomDatabase) GanderPersistence.getInstance(context.getApplicationContext())));
        // The anonymous storage returns the same dao instance on every call.
        return new GanderStorage() {
            public TransactionDao getTransactionDao() {
                return dao;
            }
        };
    }

    abstract long insert(HttpTransaction transaction);

    abstract int update(HttpTransaction transaction);

    abstract int deleteOlderThan(Date date);

    abstract int deleteAll();

    abstract DataSource.Factory<Integer, HttpTransaction> getAll();

    abstract LiveData<HttpTransaction> getById(long id);

    abstract DataSource.Factory<Integer, HttpTransaction> searchFull(String query, String uppercaseQuery);

    abstract DataSource.Factory<Integer, HttpTransaction> searchRequestBody(String query, String uppercaseQuery);

    abstract DataSource.Factory<Integer, HttpTransaction> searchResponseBody(String query, String uppercaseQuery);

    abstract DataSource.Factory<Integer, HttpTransaction> searchSummary(String query, String uppercaseQuery);

    // Copies only the fields declared directly in PersistentHttpTransaction, not those of its
    // superclasses, into a new HttpTransaction, which is the type the Room queries take.
    // setAccessible lets private fields be read and written. An IllegalAccessException is rethrown
    // as an unchecked IllegalStateException.
    private static HttpTransaction row(PersistentHttpTransaction transaction) {
        HttpTransaction row = new HttpTransaction();
        try {
            for (Field field : PersistentHttpTransaction.class.getDeclaredFields()) {
                field.setAccessible(true);
                field.set(row, field.get(transaction));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    long insertTransaction(PersistentHttpTransaction transaction) {
        // The row id Room returns is set on the caller's object, not only on the copy, so the
        // caller sees it and a later updateTransaction of that object carries it.
        long id = insert(row(transaction));
        transaction.setId(id);
        return id;
    }

    int updateTransaction(PersistentHttpTransaction transaction) {
        return update(row(transaction));
    }

    /** This DAO has no statement deleting single rows: nothing is deleted. */
    int deleteTransactions(PersistentHttpTransaction... transactions) {
        return 0;
    }

    int deleteTransactionsBefore(Date date) {
        return deleteOlderThan(date);
    }

    int clearAll() {
        return deleteAll();
    }

    // The raw cast works at runtime because generics are erased and every HttpTransaction is a
    // PersistentHttpTransaction. The other read methods below rely on the same fact.
    DataSource.Factory<Integer, PersistentHttpTransaction> getAllTransactions() {
        return (DataSource.Factory) getAll();
    }

    LiveData<PersistentHttpTransaction> getTransactionsWithId(long id) {
        return (LiveData) getById(id);
    }

    // Gander's names map to the queries as follows: IncludeRequestResponse to searchFull,
    // IncludeResponse to searchResponseBody, IncludeRequest to searchRequestBody, and the
    // two-argument getAllTransactions to searchSummary. Both query strings pass through unchanged.
    DataSource.Factory<Integer, PersistentHttpTransaction> getAllTransactionsIncludeRequestResponse(String query, String uppercaseQuery) {
        return (DataSource.Factory) searchFull(query, uppercaseQuery);
    }

    DataSource.Factory<Integer, PersistentHttpTransaction> getAllTransactionsIncludeResponse(String query, String uppercaseQuery) {
        return (DataSource.Factory) searchResponseBody(query, uppercaseQuery);
    }

    DataSource.Factory<Integer, PersistentHttpTransaction> getAllTransactionsIncludeRequest(String query, String uppercaseQuery) {
        return (DataSource.Factory) searchRequestBody(query, uppercaseQuery);
    }

    DataSource.Factory<Integer, PersistentHttpTransaction> getAllTransactions(String query, String uppercaseQuery) {
        return (DataSource.Factory) searchSummary(query, uppercaseQuery);
    }
}
