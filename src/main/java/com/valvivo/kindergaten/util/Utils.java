/*
 * Small helpers that scale by display density, pick a random index and choose the smallest of up
 * to four set indexes.
 */
package com.valvivo.kindergaten.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static float pixelToDp(Context ct, float val) {
        DisplayMetrics dm = ct.getResources().getDisplayMetrics();
        // Multiplies by density, e.g. 10 at density 2.0 gives 20.
        return val * dm.density;
    }

    public static int getRandomIndex(int end) {
        // For end above 0, returns a value from 0 to end-1; end 0 gives 0.
        int index = (int) (Math.random() * end);
        return index;
    }

    public static int getIndex(int i1, int i2, int i3, int i4) {
        // -1 means unset. Returns the smallest set value, e.g. (5, -1, 2, -1) gives 2, and returns
        // -1 when all four are -1.
        int index = -1;
        List<Integer> list = new ArrayList<Integer>();
        if (i1 != -1 || i2 != -1 || i3 != -1 || i4 != -1) {
            if (i1 != -1)
                list.add(i1);
            if (i2 != -1)
                list.add(i2);
            if (i3 != -1)
                list.add(i3);
            if (i4 != -1)
                list.add(i4);

            if (list.size() != 0) {
                switch (list.size()) {
                case 1:
                    index = list.get(0);
                    break;
                case 2:
                    index = Math.min(list.get(0), list.get(1));
                    break;
                case 3:
                    index = Math.min(list.get(0), Math.min(list.get(1), list.get(2)));
                    break;
                case 4:
                    index = Math.min(Math.min(list.get(0), list.get(1)), Math.min(list.get(2), list.get(3)));
                    break;
                }

            }
        }

        return index;
    }

}
