/*
 * Runs the app under Robolectric as a scripted session. The device ID and SQL are applied before
 * the launcher activity is built. Each -Dtocar step then performs one action, lets the main looper
 * run for about two seconds while printing new toasts, and moves on to any activity the step
 * started, or else reprints the current one. abrir and pantalla print each screen through
 * mostrarVista.
 */
package ixvilor.movil.simpicudo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Host for README's start command: the device's IMEI (-Dimei), its database (-Dsql) and a user's taps
 * (-Dtocar: a button, menu option or table by its text, or id=text to fill a field). Prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
	@Test
	public void iniciar() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String imei = System.getProperty("imei", "359881030314356");
		// An empty -Dimei gives a null device ID.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei.isEmpty() ? null : imei);
		DBHelper db = new DBHelper(app, "db_SIMPICUDO", null, 1);
		// The text is split on every ';', so no statement may hold a ';' inside a literal.
		for (String sql : System.getProperty("sql", "").split(";"))
			if (!sql.isBlank())
				db.getWritableDatabase().execSQL(sql);
		Activity a = abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		for (String t : System.getProperty("tocar", "").split(",")) {
			if (t.isEmpty())
				continue;
			System.out.println("> " + t);
			// txtInicio=2024-05-01 gives the id txtInicio and the text 2024-05-01; a step with no
			// = stays a single element.
			String[] campo = t.split("=", 2);
			ArrayList<View> vistas = new ArrayList<>();
			// Matches any view whose text contains t, ignoring case.
			a.getWindow().getDecorView().findViewsWithText(vistas, t, View.FIND_VIEWS_WITH_TEXT);
			RoboMenu menu = new RoboMenu(a);
			a.onCreateOptionsMenu(menu);
			int tabla = Arrays.asList(a.getResources().getStringArray(R.array.mostrar_array)).indexOf(t);
			// Precedence is id=text first, then a table name when the screen has cboTablas, then
			// the first view matching the text, then a menu title equal to it; a step matching
			// none does nothing.
			if (campo.length == 2)
				((TextView) a.findViewById(a.getResources().getIdentifier(campo[0], "id", a.getPackageName()))).setText(campo[1]);
			else if (tabla >= 0 && a.findViewById(R.id.cboTablas) != null)
				((Spinner) a.findViewById(R.id.cboTablas)).setSelection(tabla);
			else if (!vistas.isEmpty())
				vistas.get(0).performClick();
			else
				for (int i = 0; i < menu.size(); i++)
					if (menu.getItem(i).getTitle().equals(t))
						a.onOptionsItemSelected(menu.getItem(i));
			// Two seconds for the screen's work, one queued task at a time, printing each message shown.
			for (int i = 0, avisos = ShadowToast.shownToastCount(); i < 200; i++, Thread.sleep(10)) {
				// One task per 10 ms tick lets toasts posted from the upload thread show as they
				// arrive; two shown in one tick print only the latest.
				ShadowLooper.shadowMainLooper().runOneTask();
				if (ShadowToast.shownToastCount() > avisos)
					System.out.println("[aviso] " + ShadowToast.getTextOfLatestToast());
				avisos = ShadowToast.shownToastCount();
			}
			Intent siguiente = shadowOf(a).getNextStartedActivity();
			a = siguiente == null ? pantalla(a) : abrir(siguiente);
		}
	}

	Activity abrir(Intent intent) throws Exception {
		return pantalla(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get());
	}

	Activity pantalla(Activity a) {
		ShadowLooper.idleMainLooper();
		System.out.println("== " + a.getLocalClassName() + (a.isFinishing() ? " (cerrada)" : ""));
		mostrarVista(a.getWindow().getDecorView());
		return a;
	}

	void mostrarVista(View v) {
		if (v instanceof TextView && v.isShown())
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof WebView)
			System.out.println("  " + shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.replaceAll("<head>.*</head>", ""));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			mostrarVista(((ViewGroup) v).getChildAt(i));
	}
}
