/*
 * Two storage kinds, pending transactions and profile inventory, declared in that order.
 */
package com.solsatra.gllib.crm;

public enum StorageKind {
    PENDING_TRANSACTIONS, PROFILE_INVENTORY
}
