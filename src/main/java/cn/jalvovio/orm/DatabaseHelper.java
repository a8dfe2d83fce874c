/*
 * Opens the ftdi_input.db SQLite file through ORMLite. On first open it creates both the Company
 * table and the table whose SQL AutoProvider.CREATE_TABLE holds. Callers get the single helper
 * from getHelper, then the cached Company DAO from getCompanyDao.
 */
package cn.jalvovio.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.jalvovio.FTDIInput.adaptor.AutoProvider;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The app's database: the company table (ORMLite) and the autocomplete history that AutoProvider serves.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String DATABASE_NAME = "ftdi_input.db";
	private static final int DATABASE_VERSION = 1;

	private static DatabaseHelper helper;
	private Context context;
	private Dao<Company, String> companyDao;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * One helper for the application; a new application process gets its own.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		Context app = context.getApplicationContext();
		// Keyed on the application context: the same application reuses the helper, and a
		// different application object replaces it.
		if (helper == null || helper.context != app) {
			helper = new DatabaseHelper(app);
		}
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// onCreate runs only when the database file does not exist yet. It cannot throw a checked
		// exception, so SQLException is rethrown unchecked and the open fails.
		try {
			TableUtils.createTable(connectionSource, Company.class);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		db.execSQL(AutoProvider.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Dao<Company, String> getCompanyDao() throws SQLException {
		// Built once per helper and reused after that.
		if (companyDao == null) {
			companyDao = getDao(Company.class);
		}
		return companyDao;
	}
}
