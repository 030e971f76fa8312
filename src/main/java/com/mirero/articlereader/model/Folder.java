/*
 * Mutable holder of a folder name and a long date. Equality and hash code depend on the name
 * alone, so two folders with the same name but different dates count as equal, including as keys
 * in hash-based collections.
 */
package com.mirero.articlereader.model;

public class Folder {
    private String mName;
    private long mDate;

    public Folder(String name, long date) {
        mName = name;
        mDate = date;
    }

    /**
     * Leaves the name null and the date zero; two such folders are equal to each other.
     */
    public Folder() {
    }

    public String getName() {
        return mName;
    }

    public long getDate() {
        return mDate;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDate(long date) {
        mDate = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Folder folder = (Folder) o;

        // A null name matches only another null name.
        return mName != null ? mName.equals(folder.mName) : folder.mName == null;

    }

    @Override
    public int hashCode() {
        return mName != null ? mName.hashCode() : 0;
    }
}
