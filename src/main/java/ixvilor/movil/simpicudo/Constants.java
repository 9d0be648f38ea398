package ixvilor.movil.simpicudo;

/**
 * Values shared by the screens: the capture fields in table order, the catalog of traps and the
 * office server's base address.
 */
public class Constants {
	public static final boolean isDebuggable = false;
	// Read from the system property simpicudo.servidor; the office host when it is not set.
	public static String SERVIDOR = System.getProperty("simpicudo.servidor", "http://app-server.example");
	public static final String cat_ubicaciones_name = "cat_ubicaciones";
	// Columns of capturas in order: the upload reads column i as SYS_FIELDS[i].
	public static final String[] SYS_FIELDS = { "id", "trampa_id", "fenologia_id", "fecha", "fechaHora", "longitud",
			"latitud", "altitud", "exactitud", "captura", "por_infestacion", "observaciones", "imei", "status" };
	public static final String[] SYS_TYPES = { "INTEGER", "INTEGER", "INTEGER", "TEXT", "TEXT", "REAL",
			"REAL", "REAL", "REAL", "INTEGER", "REAL", "TEXT", "TEXT", "INTEGER" };
}
