/*
 * Shows local tables as HTML inside a WebView. A spinner lists table labels from a string array,
 * and each selection builds a query, turns the cursor into an HTML table with the shared style,
 * and loads it. For the captures view, a date panel appears, prefilled with the earliest and
 * latest dates, and fnGenerar reruns the captures query limited to that range. setDefaults must
 * run first because it creates func and dbH and finds the views.
 */
package ixvilor.movil.simpicudo;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

public class mostrar extends Activity {
	DBHelper dbH;
	FuncionesGenerales func;
	Context cntxt;
	WebView wv;
	Spinner cbo;
	/**
	 * Added to every generated page; the td classes are named after the status labels produced by
	 * getRegistrosQuery, with underscores in place of spaces.
	 */
	String style = "<style type = 'text/css'>*{color:white;text-align:center;}table, th, td{border:1px solid white; border-collapse: collapse;}table th{font: bold 15px tahoma; background-color: #EAEAEA; color: black;}tr.par{background-color: #666666;}tr.non{background-color: transparent;}td.c_Enviado{background-color:green;font-weight:bold;}td.c_Eliminado{background-color:red;font-weight:bold;}td.c_Pendiente{background-color:#14A9FF;font-weight:bold;}td.c_Por_enviar{background-color:#DAE444;color:#E48144;font-weight:bold;}</style>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// permitAll turns off StrictMode checks for this thread, so disk and network work on
			// the UI thread is not flagged.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.mostrar);
			
			setDefaults();
			
			// finish does not return early, so the debug alert below can still show before the
			// activity closes.
			if(func.getIMEI() == null)
			{
				finish();
			}
			
			if(Constants.isDebuggable)
			{
				func.alert("Modo depuracion");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu.
		return true;
	}
	
	private void setDefaults()
	{
		cntxt = this;
		func = new FuncionesGenerales(cntxt);
		dbH = new DBHelper(getApplicationContext(), "db_SIMPICUDO", null, 1);
		cbo = (Spinner)findViewById(R.id.cboTablas);
		wv = (WebView)findViewById(R.id.wbv);
		
		// Load which tables the user can see
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.mostrar_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cbo.setAdapter(adapter);
		
		cbo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
				// Every selection queries the database again and rebuilds the whole page.
				setHTMLVal(wv, getTableInfo(cbo.getSelectedItem().toString()));
			}

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
		setHTMLVal(wv,"<html></html>");
	}
	
	/**
	 * Made available to page scripts under the name Android by setHTMLVal.
	 */
	public class WebAppInterface {
	    WebAppInterface() {}
		@JavascriptInterface
	    public void andrDelete(int ind)
	    {
			runOnUiThread(new Runnable() {  //Thread it
				public void run() {
			    }
			});
	    }
	}
	
	/**
	 * Reconfigures the WebView on every call, then loads a placeholder page and after it the real
	 * HTML, which replaces the placeholder.
	 */
	public void setHTMLVal(WebView wb, String _htmlCode)
	{
		try {
			wb.setWebViewClient(new WebViewClient());
			wb.setWebChromeClient(new WebChromeClient());
			wb.addJavascriptInterface(new WebAppInterface(), "Android");
			
			if(func.getAPIVersion()>= Build.VERSION_CODES.HONEYCOMB) {
				// On Honeycomb and later the view draws in software.
				wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}	
			
			wb.getSettings().setJavaScriptEnabled(true);
			
			wb.getSettings().setLoadWithOverviewMode(true);
			wb.getSettings().setUseWideViewPort(true);
			
			wb.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
	        
			wb.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			wb.setVerticalScrollBarEnabled(true);
			
			wb.getSettings().setSupportZoom(true);
			wb.getSettings().setBuiltInZoomControls(true);
			
	    	wb.loadDataWithBaseURL(null,"<html><body>Cargando...<body></html>", "text/html", "utf-8", null);
	    	
			wb.loadDataWithBaseURL(null,_htmlCode, "text/html", "utf-8", null);
			
			wb.refreshDrawableState();
		} catch (Exception e) {
			e.printStackTrace();
			func.alert("Hubo un error al mostrar los datos");
		}		
	}

	/**
	 * Shows the date panel when st is true and removes it from the layout otherwise.
	 */
	private void mostrarFiltroFecha(boolean st)
	{
		int i = View.VISIBLE;
		// The date filter shows only for the captures view.
		if(!st)
			i=View.GONE;
		
		View v = findViewById(R.id.divFechas);
		v.setVisibility(i);
		if(st)
		{
			DateDisplayPicker txtInicio = (DateDisplayPicker)findViewById(R.id.txtInicio);
			// Prefills both fields with the minimum and maximum dates that dbH.getDateLimit
			// returns.
			txtInicio.setText(dbH.getDateLimit("min"));
			DateDisplayPicker txtFin = (DateDisplayPicker)findViewById(R.id.txtFin);
			txtFin.setText(dbH.getDateLimit("max"));
		}
	}
	
	public void fnGenerar(View v)
	{
		TextView txtInicio = (TextView)findViewById(R.id.txtInicio);
		String ini = txtInicio.getText().toString();
		TextView txtFin = (TextView)findViewById(R.id.txtFin);
		String fin = txtFin.getText().toString();
		
		// If validaFecha rejects the range, the view stays unchanged.
		if(func.validaFecha(ini, fin)){
			// The dates are placed between quotes in a BETWEEN test on fecha, which includes both
			// ends.
			String qry = getRegistrosQuery(" AND fecha BETWEEN '"+ ini +"' AND '"+ fin +"'");
			Cursor c1 = dbH.getCursorFromQuery(qry);
			String _html = func.getHTMLTableFromCursor(c1, style, "Status");
			setHTMLVal(wv, _html);
		}
	}
	
	/**
	 * "WHERE 1 = 1" lets the filter be empty or start with AND. When no location row joins, Ubic
	 * shows the raw trap id, so trampa_id 7 gives "(id) 7". Status codes 0, 1 and 2 become labels,
	 * and any other value is shown as stored.
	 */
	private String getRegistrosQuery(String filter)
	{
		String tbl = "capturas";
		String ubic = Constants.cat_ubicaciones_name; 
		
		return "SELECT "+
				"t.id, "+
				"t.longitud as Lon, "+
				"t.latitud as Lat, " +
				"CASE WHEN u.name IS NOT NULL THEN u.name ELSE '(id) ' || t.trampa_id END as Ubic, "+
				"t.fechaHora as Fecha, "+
				"t.captura as Capturas, "+
				"t.por_infestacion as infestaci\u00f3n, "+
				"CASE WHEN t.status = 0 THEN 'Eliminado' WHEN t.status = 1 THEN 'Enviado' WHEN t.status = 2 THEN 'Por enviar' ELSE t.status END as Status " +
			" FROM  "+
			tbl + " t "+
			"LEFT JOIN " + ubic + " u ON t.trampa_id = u.id " +
			"WHERE 1 = 1 "+
			filter;
	}
	
	/**
	 * The label's position in mostrar_array picks the query: 0 is captures, 1 is locations sorted
	 * by name, 2 is catFenologias, and anything else, including a missing label (-1), reads the
	 * table "cat" plus the label. Any error yields an empty page.
	 */
	private String getTableInfo(String val)
	{
		try {			
			String ret = "";
			String[] opt = getResources().getStringArray(R.array.mostrar_array);
			dbH = new DBHelper(getApplicationContext(), "db_SIMPICUDO", null, 1);
			
			String cat_ubicaciones_name = Constants.cat_ubicaciones_name;
			Cursor c = null;
			
			int ind = Arrays.asList(opt).indexOf(val);
			String qry;
			switch (ind) {
			case 0:
				//CAPTURAS
				String filter = "";
				qry = getRegistrosQuery(filter);
				c = dbH.getCursorFromQuery(qry);
				ret = func.getHTMLTableFromCursor(c, style, "Status", true);
				mostrarFiltroFecha(true);
				break;
			case 1:
				//TRAMPAS	
				mostrarFiltroFecha(false);
				c = dbH.getCursorFromQuery("SELECT "+
						"id as id"+", "+
						"name as Trampa"+", "+
						"campo as Campo"+", "+
						"x as 'Long.'"+", "+						
						"y as 'Lat.'"+						
						" FROM " + cat_ubicaciones_name + " ORDER BY 2 ASC ");
				ret = func.getHTMLTableFromCursor(c, style, true);
				break;
				case 2:
					//Fenologias
					mostrarFiltroFecha(false);
					c = dbH.getCursorCatalogo("catFenologias");
					ret = func.getHTMLTableFromCursor(c, style);
					break;					
			default:
				mostrarFiltroFecha(false);
				c = dbH.getCursorCatalogo("cat"+val);
				ret = func.getHTMLTableFromCursor(c, style);
				break;
			}		
			return ret;		
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
