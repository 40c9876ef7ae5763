/*
 * Abstract ContentProvider base that adds only a private per-thread Boolean field; subclasses
 * supply every provider operation.
 */
package com.mivorio.dev28487.app291093;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

    public SQLiteContentProvider() {
        super();
    }
}
