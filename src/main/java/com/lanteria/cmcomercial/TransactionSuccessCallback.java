/*
 * Generic callback that receives a transaction's data together with a flag telling whether it
 * succeeded.
 */
package com.lanteria.cmcomercial;

public interface TransactionSuccessCallback<T> {
    public void onTransactionComplete(T data, boolean success);
}
