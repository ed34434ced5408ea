/*
 * Mutable holder for one int, used by SecureInt for its key and its encrypted value.
 */
package com.solsatra.gllib.secure;

final class IntCell
{
    int value;
}
