package com.melrato.keybutler.ota.model;

import com.google.gson.JsonArray;

/**
 * One page of a backup table: {count, next, previous, results}. next is null on the last page.
 */
public class Page {
    public int count;
    public String next;
    public String previous;
    public JsonArray results;

    public JsonArray getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }
}
