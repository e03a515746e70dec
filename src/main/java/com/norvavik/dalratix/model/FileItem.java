/*
 * Plain record of one file entry in public fields; entries compare by their path string alone, so
 * name, size and time never affect ordering.
 */
package com.norvavik.dalratix.model;

public class FileItem implements Comparable<FileItem> {

    public String name;
    public String path;
    public boolean directory = false;
    public long length = 0;
    public long modified = 0;

    @Override
    public int compareTo(FileItem item) {
        return path.compareTo(item.path);
    }

    @Override
    public String toString() {
        return path + ", " + name;
    }
}
