/*
 * Creates the local SQLite tables on first open and answers the screens' queries. capturas keeps
 * the column order of Constants.SYS_FIELDS. Each query hands back an open cursor for the caller to
 * close, except getDateLimit, which closes its own.
 */
package ixvilor.movil.simpicudo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * The local database: captures (status 0 Eliminado, 1 Enviado, 2 Por enviar), traps and phenologies.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or
	 * getWritableDatabase call, and only then runs onCreate for a new file.
	 */
	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE capturas (id INTEGER PRIMARY KEY AUTOINCREMENT, trampa_id INTEGER, fenologia_id INTEGER, "
				+ "fecha TEXT, fechaHora TEXT, longitud REAL, latitud REAL, altitud REAL, exactitud REAL, captura INTEGER, "
				+ "por_infestacion REAL, observaciones TEXT, imei TEXT, status INTEGER)");
		db.execSQL("CREATE TABLE " + Constants.cat_ubicaciones_name + " (id INTEGER PRIMARY KEY, name TEXT, campo TEXT, x REAL, y REAL)");
		db.execSQL("CREATE TABLE catFenologias (id INTEGER PRIMARY KEY, name TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor selectClavesPorStatus(int status) {
		// The status is bound as text; the column's INTEGER affinity makes '2' compare as 2.
		return getReadableDatabase().rawQuery("SELECT * FROM capturas WHERE status = ?", new String[] { status + "" });
	}

	public boolean modificar(int id, List<NameValuePair> campos) {
		ContentValues cv = new ContentValues();
		for (NameValuePair p : campos) {
			cv.put(p.getName(), p.getValue());
		}
		// An empty list makes update throw IllegalArgumentException; an id with no row gives
		// false.
		return getWritableDatabase().update("capturas", cv, "id = ?", new String[] { id + "" }) > 0;
	}

	// tipo is "min" or "max": the earliest or latest capture date.
	public String getDateLimit(String tipo) {
		// yyyy-MM-dd text sorts as dates do, so min over 2024-05-01 and 2024-05-20 gives
		// 2024-05-01; with no rows the result is null.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + tipo + "(fecha) FROM capturas", null);
		String fecha = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return fecha;
	}

	public Cursor getCursorFromQuery(String qry) {
		return getReadableDatabase().rawQuery(qry, null);
	}

	public Cursor getCursorCatalogo(String tabla) {
		return getCursorFromQuery("SELECT * FROM " + tabla);
	}
}
