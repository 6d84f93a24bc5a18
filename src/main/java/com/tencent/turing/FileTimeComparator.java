/*
 * Orders files by the millisecond number after the underscore in names of the form
 * "<prefix>_<millis>", earliest first, for DataStore's pruning. A null file, or a name that does
 * not split into exactly two parts, counts as Long.MAX_VALUE and so sorts after every readable
 * name.
 */
package com.tencent.turing;

import java.io.File;
import java.util.Comparator;

final class FileTimeComparator implements Comparator<File> {
    private FileUtils owner;

    FileTimeComparator(FileUtils fileUtils) {
        owner = fileUtils;
    }

    @Override
    public final int compare(File one, File other) {
        long oneTime;
        if (one == null) {
            oneTime = Long.MAX_VALUE;
        } else {
            // E.g. "3_100" against "3_200" gives -1, while "a_b_1" splits into three parts and
            // counts as Long.MAX_VALUE.
            String[] oneName = one.getName().split("_");
            if (oneName.length != 2) {
                oneTime = Long.MAX_VALUE;
            } else {
                String oneBuildTime = oneName[1];
                oneTime = Long.parseLong(oneBuildTime);
            }
        }
        long otherTime;
        if (other == null) {
            otherTime = Long.MAX_VALUE;
        } else {
            String[] otherName = other.getName().split("_");
            if (otherName.length != 2) {
                otherTime = Long.MAX_VALUE;
            } else {
                String otherBuildTime = otherName[1];
                otherTime = Long.parseLong(otherBuildTime);
            }
        }
        // Reduces the difference to 1, 0 or -1.
        return oneTime - otherTime > 0 ? 1
                : oneTime == otherTime ? 0 : -1;
    }
}
