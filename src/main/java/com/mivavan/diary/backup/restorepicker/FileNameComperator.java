package com.mivavan.diary.backup.restorepicker;

import java.io.File;
import java.util.Comparator;

/**
 * Orders folders before files, then by name ignoring case.
 */
public class FileNameComperator implements Comparator<File> {

    @Override
    public int compare(File lhs, File rhs) {
        if (lhs.isDirectory() != rhs.isDirectory()) {
            return lhs.isDirectory() ? -1 : 1;
        }
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }
}
