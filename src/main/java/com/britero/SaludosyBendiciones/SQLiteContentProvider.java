/*
 * An abstract ContentProvider base that holds a per-thread Boolean named inBatch.
 */
package com.britero.SaludosyBendiciones;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();

}
