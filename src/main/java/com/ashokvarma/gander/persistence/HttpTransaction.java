package com.ashokvarma.gander.persistence;

/**
 * The row HttpTransactionDaoImpl reads and writes: Gander's persistent transaction, under the
 * accessor names that DAO uses.
 */
public class HttpTransaction extends PersistentHttpTransaction {
    /**
     * Delegates to the parent's accessor under the is-prefixed name that HttpTransactionDaoImpl
     * calls.
     */
    public boolean isRequestBodyIsPlainText() {
        return requestBodyIsPlainText();
    }

    public boolean isResponseBodyIsPlainText() {
        return responseBodyIsPlainText();
    }
}
