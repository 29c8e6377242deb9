/*
 * Declares one callback that receives a Thread; implementers decide what it means.
 */
package com.lanteria.material.utils;

public interface ThreadCompleteListener {

    void notifyOfThreadComplete(Thread thread);
}
