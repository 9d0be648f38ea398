/*
 * Stand-in for the office server, which can't be had here (JDK only). guardaRegistro stores each posted
 * capture (a repeated field keeps each value, comma-joined); subirArchivo saves the file sent as
 * <folder>/<APP>/<IMEI>/<name>. Both print what they store.
 * Start: java stubs/ServidorOficina.java <port> [folder, default "subidas"]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorOficina {
	public static final List<Map<String, String>> registros = new CopyOnWriteArrayList<>();

	public static HttpServer iniciar(int puerto, File carpeta) throws IOException {
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		srv.createContext("/android.php/simpicudo/guardaRegistro", ex -> {
			Map<String, String> campos = new HashMap<>();
			for (String par : leer(ex, StandardCharsets.UTF_8).split("&")) {
				String[] kv = par.split("=", 2);
				if (kv.length == 2)
					campos.merge(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8),
							(a, b) -> a + "," + b);
			}
			if (!campos.containsKey("id_bd_cel")) {
				responder(ex, "{\"success\":0,\"msg\":\"Falta id_bd_cel\"}");
				return;
			}
			registros.add(campos);
			System.out.println("guardaRegistro: " + campos);
			responder(ex, "{\"success\":1,\"msg\":\"Insertado\"}");
		});
		srv.createContext("/android.php/simpicudo/subirArchivo", ex -> {
			// ISO-8859-1 keeps one char per byte, so the file's bytes pass through unchanged.
			String limite = "--" + ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
			Map<String, String> campos = new HashMap<>();
			String nombre = null, datos = null;
			Pattern disp = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
			for (String parte : leer(ex, StandardCharsets.ISO_8859_1).split(Pattern.quote(limite))) {
				int fin = parte.indexOf("\r\n\r\n");
				Matcher m = disp.matcher(fin < 0 ? "" : parte.substring(0, fin));
				if (!m.find())
					continue;
				String valor = parte.substring(fin + 4, parte.length() - 2);
				if (m.group(3) != null) {
					nombre = new File(m.group(3)).getName();
					datos = valor;
				} else
					campos.put(m.group(1), valor);
			}
			String imei = campos.get("IMEI");
			if (nombre == null || imei == null || imei.isEmpty()) {
				responder(ex, "{\"success\":0,\"msg\":\"Falta el archivo o el IMEI\"}");
				return;
			}
			File dir = new File(carpeta, campos.getOrDefault("APP", "") + File.separator + imei);
			dir.mkdirs();
			File f = new File(dir, nombre);
			Files.write(f.toPath(), datos.getBytes(StandardCharsets.ISO_8859_1));
			System.out.println("subirArchivo: " + f + " (" + f.length() + " bytes) " + campos);
			responder(ex, "{\"success\":1,\"msg\":\"Archivo guardado\"}");
		});
		srv.start();
		return srv;
	}

	static String leer(HttpExchange ex, java.nio.charset.Charset cs) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), cs);
	}

	static void responder(HttpExchange ex, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer srv = iniciar(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "subidas"));
		System.out.println("Servidor de oficina (sustituto) en http://127.0.0.1:" + srv.getAddress().getPort());
	}
}
