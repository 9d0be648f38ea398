/*
 * Uploads locally stored capture records to a server, either row by row or as the whole SQLite
 * database file. onCreate loads the field names and types from Constants through setDefaults, then
 * counts rows with status 2 and shows that count. fnCargarDatos opens a cursor over those rows and
 * hands it to CargarDatos. That background task turns each row into name/value pairs by column
 * type, posts them, and on a confirmed insert sets the row's status to 1, then refreshes the
 * count. The SYS_VALUES buffer, the RegInsertados counter and the dbH helper are shared between
 * the activity and the task.
 */
package ixvilor.movil.simpicudo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SubirDatos extends Activity {
	/**
	 * Replaced with a new helper by most methods, including getNumRegistrosPorStatus, so the task
	 * writes status changes through whichever instance was created last.
	 */
	private DBHelper dbH;
	private FuncionesGenerales func;
	/**
	 * Last server response; set to null before each request so a failed call cannot reuse the
	 * previous row's answer.
	 */
	private JSONObject res;
	/**
	 * SYS_FIELDS and SYS_TYPES are parallel arrays, and index i of each describes cursor column i;
	 * SYS_VALUES is overwritten for every row.
	 */
	private String[] SYS_FIELDS;
	private String[] SYS_TYPES;
	private String[] SYS_VALUES;
	enum types {
		INTEGER, INT, TEXT, REAL, NULL
	};
	/**
	 * Rows still at status 2; shown in the legend and recomputed after each upload run.
	 */
	private int NUM_REG; 
	/**
	 * Rows the server confirmed in the current run; reset in onPreExecute.
	 */
	private int RegInsertados = 0;
	int delay = 40; //1 second= 1000 milliseconds
	int maxBarValue = 200;
	int typeBar = 1;
	TextView lblConteo;
	Context cntxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			cntxt = this;
			super.onCreate(savedInstanceState);
			setContentView(R.layout.main_sd);
	
			setDefaults();
			func = new FuncionesGenerales(getApplicationContext());
			dbH = new DBHelper(getApplicationContext(), "db_SIMPICUDO", null, 1);
			// Status 2 is the value the records view labels 'Por enviar'.
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();
		} catch (Exception e) {
			e.printStackTrace();
			if(Constants.isDebuggable)func.alert(e.getMessage()); 
		}
	}
	
	/**
	 * Sends the database file found through getPath, with the device IMEI and the app name as
	 * extra fields, and reports the outcome in an alert.
	 */
	public void fnSubirArchivo(View v)
	{
		if (func.isOnline())
		{
			try {
				dbH = new DBHelper(cntxt, "db_SIMPICUDO", null, 1);
				SQLiteDatabase bd = dbH.getReadableDatabase();
				String f = bd.getPath();
				Map<String, String>params = new HashMap<String, String>();
				params.put("IMEI", func.getIMEI());
				params.put("APP", "SIMPICUDO");
				
				if (func.subirArchivo(f, params)) {
					func.alert(getString(R.string.msg_ok_file_upload));
				}
				else{
					func.alert(getString(R.string.msg_error_file_upload));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(Constants.isDebuggable)func.alert(e.getMessage());
				else func.alert(getString(R.string.msg_error_file_upload));
			}
		}
		else
		{
			func.alert(getString(R.string.msg_error_no_connection));
		}
	}
	
	/**
	 * The task starts only when the cursor has rows and sits on the first one; the task then owns
	 * the cursor and closes it, while an empty cursor is closed here.
	 */
	public void fnCargarDatos(View view) {	
		if (func.isOnline())
		{
			try {
				dbH = new DBHelper(getApplicationContext(), "db_SIMPICUDO", null, 1);
				dbH.getReadableDatabase();
				
				Cursor c = dbH.selectClavesPorStatus(2);
				maxBarValue = NUM_REG;
				if (c.getCount() > 0) {
					if(c.moveToFirst()){ 
						new CargarDatos().execute(c);
					}
					else
					{
						func.alert(getString(R.string.msg_error_cero_registros));
					}
				} else {
					c.close();
					func.alert(getString(R.string.msg_error_cero_registros));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else
		{
			func.alert(getString(R.string.msg_error_no_connection));
		}
	}
	
	/**
	 * Runs the row uploads off the UI thread and drives a horizontal progress dialog, one step per
	 * confirmed row.
	 */
	private class CargarDatos extends AsyncTask<Cursor, Integer, String> {
		Cursor c;
		ProgressDialog dialog;
		/**
		 * Counted when the task object is built, so with 5 pending rows the bar runs from 0 to 5.
		 */
		int MAX_VAL = getNumRegistrosPorStatus(2);

		@Override
		protected void onPreExecute() {
			//Create and show the dialog
			dialog = new ProgressDialog(SubirDatos.this);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(MAX_VAL);
			RegInsertados = 0;
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			dialog.incrementProgressBy(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// This is executed on the UI thread and receives only the output of 
			// doInBackground() as an argument.
			func.alert(RegInsertados + " Registros insertados correctamente");
			// Confirmed rows now have status 1, so the legend drops by RegInsertados.
			NUM_REG = getNumRegistrosPorStatus(2);
			updateLegend();
			super.onPostExecute(result);
		}

		@Override
		protected String doInBackground(Cursor... cursores) {
			try {
				c = cursores[0];
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// do-while because fnCargarDatos already moved the cursor to the first row; the
				// loop ends when moveToNext returns false.
				do {
					params.clear();
					// Empezamos a mapear los campos con los valores
					for (int c_ind = 0; c_ind < SYS_FIELDS.length; c_ind++) {
						if (SYS_TYPES[c_ind].toUpperCase().equals("INTEGER") || SYS_TYPES[c_ind].toUpperCase().equals("INT")) {
							SYS_VALUES[c_ind] = c.getLong(c_ind)+"";
						} else if (SYS_TYPES[c_ind].toUpperCase().equals("TEXT")) {
							SYS_VALUES[c_ind] = c.getString(c_ind)+"";
						} else if (SYS_TYPES[c_ind].toUpperCase().equals("REAL")) {
							SYS_VALUES[c_ind] = c.getFloat(c_ind)+"";
						} else
							SYS_VALUES[c_ind] = c.getString(c_ind)+"";
					}
					
					//enlistamos los parametros
					for (int i = 0; i < 14; i++) {
						params.add(new BasicNameValuePair(SYS_FIELDS[i], SYS_VALUES[i]));
					}
					try {
						// The local id is sent again as id_bd_cel; if "id" is not in SYS_FIELDS,
						// indexOf gives -1, and the outer catch puts the row back to status 2.
						params.add(new BasicNameValuePair("id_bd_cel", SYS_VALUES[Arrays.asList(SYS_FIELDS).indexOf("id")]+""));
						res = null;
						if(func.isOnline())
						{
							try{
								res = func.getJSONFromUrl(Constants.SERVIDOR + "/android.php/simpicudo/guardaRegistro", params);
								if(res!=null)
								{
									// A row counts as sent only when success is 1 and msg is
									// exactly "Insertado".
									if(res.has("success") && !res.isNull("success") && res.getInt("success")==1)
									{
										if(res.has("msg") && !res.isNull("success") && res.getString("msg").compareTo("Insertado")==0)
										{
											List<NameValuePair> statusEnviado = new ArrayList<NameValuePair>();
											statusEnviado.add(new BasicNameValuePair("status", 1+""));
											
											// Cursor column 0 is used as the local record id for
											// the update.
											if(dbH.modificar((int)c.getLong(0),statusEnviado))
											{
												publishProgress(1);
												RegInsertados++;
												statusEnviado.clear();
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								
								// A response that cannot be read leaves the row at status 2, so
								// the next run picks it up again.
								List<NameValuePair> statusPorEnviar = new ArrayList<NameValuePair>();
								statusPorEnviar.add(new BasicNameValuePair("status", 2+""));
								if(dbH.modificar((int)c.getLong(0),statusPorEnviar))
								{
									func.alert(getString(R.string.msg_error_insertar));
									statusPorEnviar.clear();
									dialog.dismiss();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						List<NameValuePair> statusPorEnviar = new ArrayList<NameValuePair>();
						statusPorEnviar.add(new BasicNameValuePair("status", 2+""));
						if(dbH.modificar((int)c.getLong(0),statusPorEnviar))
						{
							func.alert(getString(R.string.msg_error_insertar));
							dialog.dismiss();
						}
					}
				}while(c.moveToNext());
				dialog.dismiss();
				if (!c.isClosed())
					c.close();
			} catch (Exception e) {
				e.printStackTrace();
				c.close();
			}
			// The result is not used; onPostExecute reports RegInsertados instead.
			return null;
		}
	}
	
	/**
	 * Counts capturas rows with the given status, returning 0 when the query yields no row; it
	 * also replaces dbH.
	 */
	public int getNumRegistrosPorStatus(int status)
	{
		String qry = "SELECT COUNT(id) from capturas Where Status = "+ status;
		dbH = new DBHelper(getApplicationContext(), "db_SIMPICUDO", null, 1);
		SQLiteDatabase bd = dbH.getReadableDatabase();
		Cursor c = bd.rawQuery(qry, null);
		int num;
		if(c.moveToFirst()){
			num = c.getInt(0);
		}
		else
		{
			num = 0;
		}
		c.close();
		return num;
	}

	/**
	 * If Constants.SYS_FIELDS has more than 14 entries, filling the buffer throws, and the
	 * exception is only printed.
	 */
	public void setDefaults() {
		try {
			SYS_VALUES = new String[14];
			SYS_FIELDS = Constants.SYS_FIELDS;
			SYS_TYPES = Constants.SYS_TYPES;
			for (int i = 0; i < Constants.SYS_FIELDS.length; i++) {
				SYS_VALUES[i] = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateLegend(){
		lblConteo = (TextView)findViewById(R.id.lblConteo);
		lblConteo.setText("Hay un total de "+NUM_REG+" registros sin subir");
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		//Call super, as always
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sd_menu, menu);
		return true;
	}
	
	/**
	 * optRevisar does nothing of its own and optSubirArchivo uploads the database file without the
	 * online check; both then open the records view with request code 3, and other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.optRevisar:
			break;
		case R.id.optSubirArchivo:
			try {
				dbH = new DBHelper(cntxt, "db_SIMPICUDO", null, 1);
				SQLiteDatabase bd = dbH.getReadableDatabase();
				String f = bd.getPath();
				Map<String, String>params = new HashMap<String, String>();
				params.put("IMEI", func.getIMEI());
				params.put("APP", "SIMPICUDO");
				
				if (func.subirArchivo(f, params)) {
					func.alert(getString(R.string.msg_ok_file_upload));
				}
				else{
					func.alert(getString(R.string.msg_error_file_upload));
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(Constants.isDebuggable)func.alert(e.getMessage());
				else func.alert(getString(R.string.msg_error_file_upload));
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Both options end by opening the records view
		Intent viewIntent = new Intent(getApplicationContext(), mostrar.class); 
		startActivityForResult(viewIntent,3);
		return true;
	}
}
