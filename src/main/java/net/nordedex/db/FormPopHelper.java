package net.nordedex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.nordedex.db.model.FormField;
import net.nordedex.db.model.FormPop;
import net.nordedex.db.model.PublisherForm;

/**
 * The database of the fill history (FormPop) and of the values each site was given (PublisherForm
 * and its FormField rows). Obtained through OpenHelperManager, which builds it by reflection.
 */
public class FormPopHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "formpop.db";
    private static final int DATABASE_VERSION = 1;

    public FormPopHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormPop.class);
            TableUtils.createTable(connectionSource, FormField.class);
            TableUtils.createTable(connectionSource, PublisherForm.class);
        } catch (SQLException e) {
            throw new android.database.SQLException("Creating the history tables failed: " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
