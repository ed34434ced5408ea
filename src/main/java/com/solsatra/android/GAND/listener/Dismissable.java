/*
 * Single-method interface whose implementers provide a no-argument dismiss operation.
 */
package com.solsatra.android.GAND.listener;

public interface Dismissable 
{
    void dismiss();
}
