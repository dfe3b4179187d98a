package com.galdador.android.widget;

/**
 * Stands in for the browser's bookmarks provider (authority "browser"): content://browser/bookmarks.
 */
public class BrowserProvider extends StubProvider {
    public BrowserProvider() {
        super("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, date INTEGER, visits INTEGER, bookmark INTEGER, thumbnail BLOB)");
    }
}
