/*
 * Growable list of file entries; sort puts them in path order through FileItem.compareTo, and
 * toArray returns them in their current order.
 */
package com.norvavik.dalratix.model;

import java.util.ArrayList;
import java.util.Collections;

public class FileList {
    private final ArrayList<FileItem> items = new ArrayList<>();

    public FileItem get(int idx) {
        return items.get(idx);
    }

    public void push(FileItem item) {
        items.add(item);
    }
    public int size() {
        return items.size();
    }
    public void sort() {
        Collections.sort(items, FileItem::compareTo);
    }

    public FileItem[] toArray() {
        return items.toArray(new FileItem[0]);
    }
}
