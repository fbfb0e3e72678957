/*
 * Static converters for HttpTransactionDaoImpl that delegate one-to-one to Gander's
 * RoomTypeConverters. Dates become Long values and header lists become a String, and both convert
 * back.
 */
package com.ashokvarma.gander.persistence;

import com.ashokvarma.gander.internal.data.HttpHeader;

import java.util.Date;
import java.util.List;

/**
 * The column converters of HttpTransactionDaoImpl: Gander's own Room converters.
 */
class TransactionConverters {
    static Long fromDate(Date date) {
        return RoomTypeConverters.fromDateToLong(date);
    }

    static Date toDate(Long value) {
        return RoomTypeConverters.fromLongToDate(value);
    }

    static String fromHeaders(List<HttpHeader> headers) {
        return RoomTypeConverters.fromHeaderListToString(headers);
    }

    static List<HttpHeader> toHeaders(String value) {
        return RoomTypeConverters.fromStringToHeaderList(value);
    }
}
