/*
 * Kanji flash card mapped to a database table by ORMLite annotations. The reference fields are
 * loaded from bundled card data, while level, enabled, dueDate and hint change during study and
 * are carried across database upgrades by DatabaseHelper.
 */
package com.melreno.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class Card implements Serializable {
    private static final long serialVersionUID = -5414205399693558845L;
    
    public static final String LIST_SEPARATOR = ";";

    @DatabaseField(columnName = "_id", id = true)
    public int id;
    @DatabaseField(canBeNull = false, unique = true)
    public String kanji;
    @DatabaseField(canBeNull = false, unique = true)
    public short rtkIndex;
    @DatabaseField(canBeNull = false)
    public String rtkKeyword;
    @DatabaseField
    public String meanings;
    @DatabaseField
    public String readingsOn;
    @DatabaseField
    public String readingsKun;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public byte grade;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public short frequency;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public byte jlpt;
    @DatabaseField(canBeNull = false)
    public byte strokeCount;
    /**
     * Starts at 1. LevelSorter ranks higher levels first, and Statistic records the counts for
     * levels 1 through 5.
     */
    @DatabaseField(canBeNull = false, defaultValue = "1")
    public byte level;
    @DatabaseField(canBeNull = false)
    public String skipCode;
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public boolean enabled;
    /**
     * Due queries select cards whose dueDate is at or before the given value, so 0 is due for any
     * date that is zero or later.
     */
    @DatabaseField(canBeNull = false, defaultValue = "0")
    public long dueDate;
    @DatabaseField
    public String hint;

    
    /**
     * Equality depends only on the database id.
     */
    @Override
    public boolean equals(Object o) {
        return id == ((Card) o).id;
    }
    
}
