/*
 * Pairs an int index with a boolean flag in public, mutable fields.
 */
package com.obvelor.mangaz.model.object.index;

public class IndexedFlag {
    public int index;
    public boolean flag;

    public IndexedFlag(int index, boolean flag) {
        this.index = index;
        this.flag = flag;
    }
}
