/*
 * Opens the local SQLite file through OrmLite and creates one table for each class in TABLES, both
 * on first creation and on any version upgrade.
 */
package com.meldarix.app.client.property.support.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meldarix.app.client.property.command.PropertySolvedCommand;
import com.meldarix.app.client.property.command.PropertyUnsolvedCommand;
import com.meldarix.app.client.property.command.TimeStampCommand;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Local store of property requests and refresh timestamps, got through OpenHelperManager.getHelper.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Adding a class here is enough to have its table created; onCreate walks the array in order.
     */
    private static final Class<?>[] TABLES = {PropertySolvedCommand.class, PropertyUnsolvedCommand.class, TimeStampCommand.class};

    public DatabaseHelper(Context context) {
        super(context, "property.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (SQLException e) {
            // The override can't declare SQLException, so a failed table creation is rethrown
            // unchecked and opening the database fails.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // An upgrade only creates tables that don't exist yet; existing tables and their rows are
        // left as they are, with no column changes.
        onCreate(database, connectionSource);
    }
}
