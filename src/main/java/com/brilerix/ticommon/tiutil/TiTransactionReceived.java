/*
 * Single-method callback interface that receives a connection and a transaction as its two
 * arguments.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.ticonnection.TiConnection;
import com.brilerix.ticommon.ticonnection.TiTransaction;

public interface TiTransactionReceived {
    void transactionCreated(TiConnection conn, TiTransaction trans);
}
