/*
 * Entry point run outside the app that writes an ORMLite table configuration file named
 * ormlite_config.txt; DatabaseHelper passes a raw resource of that name to ORMLite.
 */
package com.melreno.db;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

    private static final Class<?>[] classes = new Class<?>[] { Card.class }; 
    
    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt");
    }
}
