/*
 * Empty final class with no members; Settings' static initializer creates one instance.
 */
package com.google.android.gms.config;

public final class Sentinel {
}
