/*
 * Runs SubirDatos, mostrar and the date picker under Robolectric against a ServidorOficina started
 * for each test on a free local port. Captures go straight into the database. Results are read
 * from the legend, toasts, the stub's registros list, the stored upload and the HTML last loaded
 * into the WebView, with the main looper idled so that posted work shows.
 */
package ixvilor.movil.simpicudo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ServidorOficina;

@RunWith(RobolectricTestRunner.class)
public class SimpicudoTest {
	/**
	 * Receives the stub's uploaded files; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer stub;
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * This is the name whose file subirArchivo expects to receive byte for byte.
	 */
	DBHelper db = new DBHelper(app, "db_SIMPICUDO", null, 1);

	@Before
	public void iniciar() throws Exception {
		ServidorOficina.registros.clear();
		stub = ServidorOficina.iniciar(0, tmp.getRoot());
		Constants.SERVIDOR = "http://127.0.0.1:" + stub.getAddress().getPort();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359881030314356");
	}

	@After
	public void detener() {
		stub.stop(0);
	}

	/**
	 * Only trap, date, time and status are set, and the rest stay NULL; ids follow insert order,
	 * which subirCapturas relies on as 1 to 4.
	 */
	void captura(int trampa, String fecha, int status) {
		ContentValues cv = new ContentValues();
		cv.put("trampa_id", trampa);
		cv.put("fecha", fecha);
		cv.put("fechaHora", fecha + " 10:00");
		cv.put("status", status);
		db.getWritableDatabase().insert("capturas", null, cv);
	}

	int pendientes() {
		return db.selectClavesPorStatus(2).getCount();
	}

	// Taps the n-th view of the launcher screen (1 upload rows, 2 upload the file) and returns the legend.
	String tocar(SubirDatos a, int n) {
		// The children of the legend's parent are taken by layout order: 0 is tapped to refresh
		// the count, and 1 and 2 act as listed above.
		TextView lbl = a.findViewById(R.id.lblConteo);
		((ViewGroup) lbl.getParent()).getChildAt(n).performClick();
		ShadowLooper.idleMainLooper();
		return lbl.getText().toString();
	}

	void esperarToast(String texto) throws InterruptedException {
		// Up to 500 polls of 20 ms, about ten seconds, idling the main looper so that toasts
		// posted from another thread get shown.
		for (int i = 0; i < 500 && !ShadowToast.showedToast(texto); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(texto, ShadowToast.showedToast(texto));
	}

	SubirDatos abrirSubirDatos() {
		return Robolectric.buildActivity(SubirDatos.class).setup().get();
	}

	@Test
	public void conteoDePendientes() {
		captura(1, "2024-05-01", 2);
		captura(1, "2024-05-02", 2);
		captura(1, "2024-05-03", 1);
		// Two rows have status 2; the status-1 row is not counted.
		assertEquals("Hay un total de 2 registros sin subir", tocar(abrirSubirDatos(), 0));
	}

	@Test
	public void subirCapturas() throws Exception {
		// i from 1 to 4 gives traps 2, 4, 6 and 8 on 2024-05-01 to 2024-05-04; only i = 2 is
		// already sent, so ids 1, 3 and 4 are pending.
		for (int i = 1; i <= 4; i++)
			captura(i * 2, "2024-05-0" + i, i == 2 ? 1 : 2);
		SubirDatos a = abrirSubirDatos();
		tocar(a, 1);
		esperarToast("3 Registros insertados correctamente");
		assertEquals(0, pendientes());
		assertEquals("Hay un total de 0 registros sin subir", tocar(a, 0));
		assertEquals(3, ServidorOficina.registros.size());
		for (int i : new int[] { 1, 3, 4 }) {
			// The mapping i == 1 ? 0 : i - 2 takes ids 1, 3 and 4 to indexes 0, 1 and 2, matching
			// the upload order.
			String r = ServidorOficina.registros.get(i == 1 ? 0 : i - 2).toString();
			assertTrue(r, r.contains("id_bd_cel=" + i) && r.contains("trampa_id=" + i * 2) && r.contains("fecha=2024-05-0" + i));
		}
	}

	@Test
	public void subirCapturasErrores() throws Exception {
		SubirDatos a = abrirSubirDatos();
		tocar(a, 1);
		assertEquals(app.getString(R.string.msg_error_cero_registros), ShadowToast.getTextOfLatestToast());

		// A server whose reply is not JSON: the row stays to be sent.
		HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 200 with HTML, so the JSONObject parse in getJSONFromUrl throws.
		html.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<html>Error</html>".getBytes());
			ex.close();
		});
		html.start();
		Constants.SERVIDOR = "http://127.0.0.1:" + html.getAddress().getPort();
		captura(2, "2024-05-01", 2);
		tocar(a, 1);
		// The batch ends with a count of 0, and the row keeps status 2.
		esperarToast("0 Registros insertados correctamente");
		html.stop(0);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_error_insertar)));
		assertEquals(1, pendientes());

		// A null active network makes isOnline false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tocar(a, 1);
		assertEquals(app.getString(R.string.msg_error_no_connection), ShadowToast.getTextOfLatestToast());
	}

	String menu(SubirDatos a, int opcion) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onOptionsItemSelected(menu.findItem(opcion));
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void subirArchivo() throws Exception {
		captura(1, "2024-05-01", 2);
		SubirDatos a = abrirSubirDatos();
		tocar(a, 2);
		assertEquals(app.getString(R.string.msg_ok_file_upload), ShadowToast.getTextOfLatestToast());
		// The stub saves as <folder>/<APP>/<IMEI>/<name>, so this path shows the fields
		// APP=SIMPICUDO and the IMEI set in iniciar.
		File recibido = new File(tmp.getRoot(), "SIMPICUDO/359881030314356/db_SIMPICUDO");
		assertArrayEquals(Files.readAllBytes(app.getDatabasePath("db_SIMPICUDO").toPath()), Files.readAllBytes(recibido.toPath()));

		// The menu uploads too, then opens the records view; with no server, the error toast.
		stub.stop(0);
		assertEquals(mostrar.class.getName(), menu(a, R.id.optSubirArchivo));
		assertEquals(app.getString(R.string.msg_error_file_upload), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuRevisarAbreMostrar() {
		assertEquals(mostrar.class.getName(), menu(abrirSubirDatos(), R.id.optRevisar));
	}

	String html(mostrar m) {
		ShadowLooper.idleMainLooper();
		return shadowOf((WebView) m.findViewById(R.id.wbv)).getLastLoadDataWithBaseURL().data;
	}

	String texto(mostrar m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	mostrar abrirMostrar() {
		// Trap 3 is in the catalog and trap 9 is not, so the table shows trap 9 as (id) 9.
		db.getWritableDatabase().execSQL("INSERT INTO cat_ubicaciones (id, name, campo) VALUES (3, 'Trampa Norte', 'El Bajio')");
		db.getWritableDatabase().execSQL("INSERT INTO catFenologias VALUES (1, 'Floracion'), (2, 'Fructificacion')");
		// The dates 05-01 and 05-20 become the min and max shown in txtInicio and txtFin.
		captura(3, "2024-05-01", 2);
		captura(9, "2024-05-10", 1);
		captura(3, "2024-05-20", 2);
		return Robolectric.buildActivity(mostrar.class).setup().get();
	}

	@Test
	public void mostrarTablas() {
		mostrar m = abrirMostrar();
		String h = html(m);
		// split yields the number of occurrences plus one, since text follows the last match.
		assertEquals(2, h.split("<td class='c_Por_enviar'>Por enviar</td>").length - 1);
		assertTrue(h.contains("<td class='c_Enviado'>Enviado</td>"));
		assertTrue(h.contains("<td>Trampa Norte</td>") && h.contains("<td>(id) 9</td>"));
		assertTrue(h.contains("<tr class='par'>") && h.contains("<tr class='non'>"));
		assertEquals("2024-05-01", texto(m, R.id.txtInicio));
		assertEquals("2024-05-20", texto(m, R.id.txtFin));
		assertEquals(View.VISIBLE, m.findViewById(R.id.divFechas).getVisibility());

		Spinner cbo = m.findViewById(R.id.cboTablas);
		// Index 1 is the trap catalog, which hides the date filter; index 2 is the phenologies,
		// shown without alternating rows.
		cbo.setSelection(1);
		assertTrue(html(m).contains("<tr class='par'><td>3</td><td>Trampa Norte</td><td>El Bajio</td>"));
		assertEquals(View.GONE, m.findViewById(R.id.divFechas).getVisibility());
		cbo.setSelection(2);
		assertTrue(html(m).contains("<tr><td>1</td><td>Floracion</td></tr><tr><td>2</td><td>Fructificacion</td></tr>"));
	}

	void generar(mostrar m, String ini, String fin) {
		((TextView) m.findViewById(R.id.txtInicio)).setText(ini);
		((TextView) m.findViewById(R.id.txtFin)).setText(fin);
		((ViewGroup) m.findViewById(R.id.divFechas)).getChildAt(2).performClick();
	}

	@Test
	public void filtroDeFechas() {
		mostrar m = abrirMostrar();
		generar(m, "2024-05-10", "2024-05-20");
		String h = html(m);
		assertTrue(h.contains("2024-05-10 10:00") && h.contains("2024-05-20 10:00") && !h.contains("2024-05-01"));

		// A range that fails validaFecha leaves the last table in place; 2024-02-30 fails the
		// strict parse.
		generar(m, "2024-05-21", "2024-05-20");
		assertEquals(h, html(m));
		assertEquals("La fecha inicial es posterior a la fecha final", ShadowToast.getTextOfLatestToast());
		generar(m, "2024-02-30", "2024-05-20");
		assertEquals(h, html(m));
		assertEquals("Las fechas deben tener el formato aaaa-mm-dd", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectorDeFecha() {
		mostrar m = abrirMostrar();
		m.findViewById(R.id.txtInicio).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Packs year, month and day into one number; DatePicker months run from 0, so 4 is May,
		// and the picker opens on txtInicio's 2024-05-01.
		assertEquals(2024 * 10000 + 4 * 100 + 1, d.getDatePicker().getYear() * 10000 + d.getDatePicker().getMonth() * 100 + d.getDatePicker().getDayOfMonth());
		// Month 11 is December; onDateSet adds one when formatting, giving 2024-12-07.
		d.updateDate(2024, 11, 7);
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2024-12-07", texto(m, R.id.txtInicio));
	}

	@Test
	public void sinImeiTermina() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// With no device ID, mostrar finishes itself during setup.
		assertTrue(Robolectric.buildActivity(mostrar.class).setup().get().isFinishing());
	}
}
