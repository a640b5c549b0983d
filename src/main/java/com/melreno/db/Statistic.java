/*
 * Holds one row per date value with the number of cards at each of levels 1 through 5.
 * updateCounts fills these from a level-to-count map such as the one CardDao.getLevelCounts
 * returns.
 */
package com.melreno.db;

import android.util.SparseArray;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Statistic implements Serializable {
    private static final long serialVersionUID = -3954050799397393448L;

    @DatabaseField(id = true)
    public long date;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int cardCount1;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int cardCount2;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int cardCount3;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int cardCount4;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public int cardCount5;
    
    @Override
    public boolean equals(Object o) {
        // Equality depends only on the date key.
        return date == ((Statistic) o).date;
    }

    public void updateCounts(SparseArray<Long> levelCounts) {
        // Levels missing from the map count as 0, and levels above 5 are not recorded; for
        // example, {1: 40, 3: 7} gives 40, 0, 7, 0, 0.
        cardCount1 = levelCounts.get(1, 0L).intValue();
        cardCount2 = levelCounts.get(2, 0L).intValue();
        cardCount3 = levelCounts.get(3, 0L).intValue();
        cardCount4 = levelCounts.get(4, 0L).intValue();
        cardCount5 = levelCounts.get(5, 0L).intValue();
    }
}
