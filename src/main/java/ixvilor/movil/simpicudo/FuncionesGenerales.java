/*
 * Wraps one Context to give the screens shared helpers: toasts on the main thread, connectivity
 * and device-ID checks, two POSTs to the office server, date-range checks and cursor-to-HTML
 * tables. Both POSTs open through abrirPost and read the full reply through leerRespuesta before
 * parsing JSON. getJSONFromUrl folds an I/O failure into null, while subirArchivo lets every
 * failure propagate.
 */
package ixvilor.movil.simpicudo;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers shared by the screens: messages, device checks, the office server, dates and HTML tables.
 */
public class FuncionesGenerales {
	private Context cntxt;

	public FuncionesGenerales(Context cntxt) {
		this.cntxt = cntxt;
	}

	// Shown through the main looper, since the upload task also calls it from its own thread.
	public void alert(final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(cntxt, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public boolean isOnline() {
		NetworkInfo ni = ((ConnectivityManager) cntxt.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public String getIMEI() {
		return ((TelephonyManager) cntxt.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	public int getAPIVersion() {
		return Build.VERSION.SDK_INT;
	}

	private HttpURLConnection abrirPost(String url, String tipo) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// With output on, opening the body stream makes the request a POST; no connection is made
		// before that.
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", tipo);
		return con;
	}

	private String leerRespuesta(HttpURLConnection con) throws IOException {
		// The \A delimiter matches only at the start of input, so next() returns the whole body as
		// one token.
		return new Scanner(con.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	// POSTs the pairs as a form. Null when the server can't be reached; a reply that is not JSON throws.
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) throws JSONException {
		String resp;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair p : params) {
				// Names and values are URL-encoded as UTF-8 and joined by &, so the name obs with
				// the value a b&c goes out as obs=a+b%26c.
				form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getName(), "UTF-8"))
						.append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection con = abrirPost(url, "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = con.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			resp = leerRespuesta(con);
		} catch (IOException e) {
			e.printStackTrace();
			// An HTTP error status lands here too, because getInputStream throws IOException for
			// it.
			return null;
		}
		return new JSONObject(resp);
	}

	// Sends the file as multipart/form-data with the map as fields: true when the server answers success 1.
	public boolean subirArchivo(String path, Map<String, String> campos) throws Exception {
		// Called from the UI thread, like the database reads that mostrar permits.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		// Each part opens with "--" plus this boundary, and the body closes with it followed by
		// "--"; the boundary must not occur in the file bytes.
		String limite = "----simpicudo" + System.currentTimeMillis();
		File f = new File(path);
		HttpURLConnection con = abrirPost(Constants.SERVIDOR + "/android.php/simpicudo/subirArchivo", "multipart/form-data; boundary=" + limite);
		OutputStream os = con.getOutputStream();
		for (Map.Entry<String, String> e : campos.entrySet()) {
			os.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n"
					+ e.getValue() + "\r\n").getBytes("UTF-8"));
		}
		// Only the base name goes in filename, so a database at .../databases/db_SIMPICUDO arrives
		// as db_SIMPICUDO.
		os.write(("--" + limite + "\r\nContent-Disposition: form-data; name=\"archivo\"; filename=\"" + f.getName()
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		os.write(Files.readAllBytes(f.toPath()));
		os.write(("\r\n--" + limite + "--\r\n").getBytes("UTF-8"));
		os.close();
		// optInt gives 0 for a missing or non-numeric success, so only an explicit 1 counts; a
		// reply that is not JSON throws JSONException.
		return new JSONObject(leerRespuesta(con)).optInt("success") == 1;
	}

	// Two yyyy-MM-dd dates, the first not after the second.
	public boolean validaFecha(String ini, String fin) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// Strict parsing rejects impossible days such as 2024-02-30, which a lenient parse would
		// roll to 2024-03-01.
		sdf.setLenient(false);
		try {
			// Equal dates pass, since only a start strictly after the end fails.
			if (!sdf.parse(ini).after(sdf.parse(fin)))
				return true;
			alert("La fecha inicial es posterior a la fecha final");
		} catch (ParseException e) {
			alert("Las fechas deben tener el formato aaaa-mm-dd");
		}
		return false;
	}

	public String getHTMLTableFromCursor(Cursor c, String style) {
		return getHTMLTableFromCursor(c, style, null, false);
	}

	public String getHTMLTableFromCursor(Cursor c, String style, boolean alternar) {
		return getHTMLTableFromCursor(c, style, null, alternar);
	}

	public String getHTMLTableFromCursor(Cursor c, String style, String colStatus) {
		return getHTMLTableFromCursor(c, style, colStatus, false);
	}

	// The cells of colStatus get the class c_value (spaces as _); alternar gives the rows the classes par and non.
	public String getHTMLTableFromCursor(Cursor c, String style, String colStatus, boolean alternar) {
		StringBuilder html = new StringBuilder("<html><head>" + style + "</head><body><table><tr>");
		for (String col : c.getColumnNames()) {
			html.append("<th>").append(col).append("</th>");
		}
		html.append("</tr>");
		// No colStatus, or a name the cursor lacks (getColumnIndex gives -1), matches no cell.
		int st = colStatus == null ? -1 : c.getColumnIndex(colStatus);
		// Reads on from the cursor's current position, so a fresh cursor yields every row; the
		// first row gets par.
		for (int fila = 0; c.moveToNext(); fila++) {
			html.append(alternar ? (fila % 2 == 0 ? "<tr class='par'>" : "<tr class='non'>") : "<tr>");
			for (int i = 0; i < c.getColumnCount(); i++) {
				// NULL cells print empty, and in colStatus they yield the class c_.
				String val = c.isNull(i) ? "" : c.getString(i);
				// Por enviar becomes <td class='c_Por_enviar'>Por enviar</td>, which the tests
				// count.
				html.append(i == st ? "<td class='c_" + val.replace(" ", "_") + "'>" : "<td>").append(val).append("</td>");
			}
			html.append("</tr>");
		}
		c.close();
		return html.append("</table></body></html>").toString();
	}
}
