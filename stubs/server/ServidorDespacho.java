/*
 * Stand-in (stubs/): el servidor de despacho de taxis, que no se puede tener. Reemplazo pequeño y
 * funcional, solo con el JDK: el servicio web PHP (POST a /apptaxistas/<nombre>.php) en el puerto HTTP
 * dado y el protocolo de líneas en el puerto TCP 9001, con el estado en memoria y los taxis y tarifas
 * leídos de un archivo de datos (datos.txt a su lado).
 *
 *   java stubs/server/ServidorDespacho.java [puertoHttp] [archivoDatos]
 *
 * Las pruebas lo inician y detienen en el mismo proceso con start(...) y stop().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServidorDespacho {

	public static final int PUERTO_TCP = 9001;

	public static class Taxi {
		public String usuario, clave, codusu, nutaxi, zona, imei = "";
		public boolean libre = true, conectado;
		public double latitud, longitud;
	}

	public static class Tarifa {
		public double arranque, valorM, valorS;
	}

	public static class Servicio {
		public int nroservi, tipo = 1, codstserv = 1;
		public String feini, direccion, pasajero, telefono, nota, zona, tarifa = "";
		public Taxi taxi;
		public double latitud, longitud, distancia, tiempo, monto;
	}

	public static final List<Taxi> taxis = new ArrayList<>();
	public static final Map<String, Tarifa> tarifas = new LinkedHashMap<>();
	public static final Map<Integer, Servicio> servicios = new LinkedHashMap<>();
	/** Pedidos TCP recibidos, en orden. */
	public static final List<String> pedidos = new ArrayList<>();

	private static HttpServer http;
	private static ServerSocket tcp;

	public static void main(String[] args) throws IOException {
		int puerto = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				args.length > 1 ? args[1] : "stubs/server/datos.txt");
		System.out.println("Servidor de despacho: HTTP " + puerto + ", TCP " + PUERTO_TCP);
	}

	/** Inicia el servidor con el estado leído del archivo; devuelve el puerto HTTP (0 elige uno libre). */
	public static synchronized int start(int puertoHttp, String archivoDatos) throws IOException {
		taxis.clear();
		tarifas.clear();
		servicios.clear();
		pedidos.clear();
		for (String linea : Files.readAllLines(Paths.get(archivoDatos), StandardCharsets.UTF_8)) {
			String[] c = linea.trim().split("\\|");
			if (c[0].equals("TAXI")) {
				Taxi t = new Taxi();
				t.usuario = c[1];
				t.clave = c[2];
				t.codusu = c[3];
				t.nutaxi = c[4];
				t.zona = c[5];
				taxis.add(t);
			} else if (c[0].equals("TARIFA")) {
				Tarifa t = new Tarifa();
				t.arranque = Double.parseDouble(c[2]);
				t.valorM = Double.parseDouble(c[3]);
				t.valorS = Double.parseDouble(c[4]);
				tarifas.put(c[1], t);
			}
		}

		http = HttpServer.create(new InetSocketAddress(puertoHttp), 0);
		http.createContext("/apptaxistas/", ServidorDespacho::atenderWeb);
		http.start();

		tcp = new ServerSocket();
		tcp.setReuseAddress(true);
		tcp.bind(new InetSocketAddress(PUERTO_TCP));
		final ServerSocket escucha = tcp;
		Thread aceptar = new Thread(() -> {
			while (!escucha.isClosed()) {
				try {
					Socket s = escucha.accept();
					new Thread(() -> atenderTcp(s)).start();
				} catch (IOException e) {
					// cerrado por stop()
				}
			}
		});
		aceptar.setDaemon(true);
		aceptar.start();
		return http.getAddress().getPort();
	}

	public static synchronized void stop() throws IOException {
		http.stop(0);
		tcp.close();
	}

	// ---- TCP 9001: el pedido llega sin fin de línea; se responde una línea y se cierra ----

	private static void atenderTcp(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(10000);
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[4096];
			StringBuilder pedido = new StringBuilder();
			int n = in.read(buf);
			while (n > 0) {
				pedido.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				n = in.available() > 0 ? in.read(buf) : 0;
			}
			String respuesta = responderTcp(pedido.toString().trim().split("\\|", -1));
			if (respuesta != null) {
				OutputStream out = socket.getOutputStream();
				out.write((respuesta + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("TCP error: " + e.getMessage());
		}
	}

	public static synchronized String responderTcp(String[] p) {
		pedidos.add(String.join("|", p));
		System.out.println("TCP " + pedidos.get(pedidos.size() - 1));
		Taxi taxi;
		Servicio s;
		switch (p[0]) {
			case "CONN_LOGIN":
				taxi = buscarTaxi(t -> t.usuario, p[2]);
				if (taxi == null || !taxi.clave.equals(p[3])) {
					return "N";
				}
				taxi.imei = p[1];
				taxi.conectado = true;
				StringBuilder lineaTarifas = new StringBuilder("TARIFAS");
				for (Map.Entry<String, Tarifa> e : tarifas.entrySet()) {
					Tarifa t = e.getValue();
					lineaTarifas.append('|').append(e.getKey()).append('~').append(t.arranque)
							.append('~').append(t.valorM).append('~').append(t.valorS);
				}
				return taxi.codusu + "|" + estado(taxi) + "|" + taxi.nutaxi + "|" + taxi.zona + "\n" + lineaTarifas;
			case "UPDATE_COOR":
				taxi = buscarTaxi(t -> t.imei, p[1]);
				if (taxi == null) {
					return "N";
				}
				taxi.latitud = Double.parseDouble(p[2]);
				taxi.longitud = Double.parseDouble(p[3]);
				return taxi.nutaxi + "|" + estado(taxi) + "|" + taxi.zona + "|" + (taxi.libre ? 1 : 3);
			case "CONN_LOGOUT":
				taxi = buscarTaxi(t -> t.imei, p[1]);
				if (taxi != null && taxi.usuario.equals(p[2])) {
					taxi.conectado = false;
				}
				return null;
			case "CONN_ESTANOT":
				s = servicio(p[1]);
				return s != null && s.codstserv == 1 ? "S" : "N";
			case "UPDATE_TSERV":
				taxi = buscarTaxi(t -> t.imei, p[1]);
				s = servicio(p[2]);
				if (taxi == null || s == null || s.codstserv != 1) {
					return "N";
				}
				s.taxi = taxi;
				s.codstserv = 2;
				taxi.libre = false;
				return "S";
			case "CONN_ENPUE":
				return avanzar(buscarTaxi(t -> t.imei, p[1]), servicio(p[4]), 2, 4);
			case "CONN_OCUP":
				return avanzar(buscarTaxi(t -> t.imei, p[1]), servicio(p[2]), 4, 3);
			case "CONN_COBRAR":
				s = servicio(p[1]);
				if (s == null || s.taxi == null || !s.taxi.nutaxi.equals(p[2]) || (s.codstserv != 7 && s.codstserv != 6)) {
					return "N";
				}
				s.codstserv = 6;
				return "Servicio: " + s.nroservi + "|Pasajero: " + s.pasajero + "|Direccion: " + s.direccion
						+ "|Tarifa: " + s.tarifa + "|Distancia: " + Math.round(s.distancia) + " m"
						+ "|Tiempo: " + Math.round(s.tiempo) + " s|Total: $ " + String.format(Locale.US, "%.2f", s.monto);
			case "CONN_FINALIZAR":
				s = servicio(p[1]);
				if (s == null || s.taxi == null || !s.taxi.nutaxi.equals(p[2]) || s.codstserv != 6) {
					return "N";
				}
				s.codstserv = 8;
				s.taxi.libre = true;
				return "S";
		}
		return "N";
	}

	private static String avanzar(Taxi taxi, Servicio s, int desde, int hasta) {
		if (taxi == null || s == null || s.taxi != taxi || s.codstserv != desde) {
			return "N";
		}
		s.codstserv = hasta;
		return "S";
	}

	// ---- Servicio web: POST con campos de formulario ----

	private static void atenderWeb(HttpExchange ex) throws IOException {
		String nombre = ex.getRequestURI().getPath().substring("/apptaxistas/".length());
		Map<String, String> campos = new HashMap<>();
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : cuerpo.split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0) {
				campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"),
						URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
			}
		}
		String respuesta = responderWeb(nombre, campos);
		byte[] b = (respuesta == null ? "No existe " + nombre : respuesta).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		ex.sendResponseHeaders(respuesta == null ? 404 : 200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	public static synchronized String responderWeb(String nombre, Map<String, String> f) {
		System.out.println("HTTP " + nombre + " " + f);
		Taxi taxi = buscarTaxi(t -> t.codusu, f.get("codusu"));
		Servicio s = servicio(f.get("nroservi"));
		StringBuilder lista = new StringBuilder();
		switch (nombre) {
			case "_servicioAdd.php":
				if (taxi == null || !taxi.libre) {
					return "0";
				}
				s = new Servicio();
				s.nroservi = servicios.size() + 1;
				s.feini = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				s.telefono = f.get("nrotelef");
				s.direccion = f.get("direccion");
				s.pasajero = f.get("pasajero");
				s.nota = f.get("nota");
				s.zona = taxi.zona;
				s.latitud = taxi.latitud;
				s.longitud = taxi.longitud;
				servicios.put(s.nroservi, s);
				return "1";
			case "_serviciosNoDesp.php":
				for (Servicio x : servicios.values()) {
					if (x.codstserv == 1 || (taxi != null && x.taxi == taxi && x.codstserv != 8)) {
						agregar(lista, "nroservi", x.nroservi, "feini", x.feini, "direccion", x.direccion,
								"codstserv", x.codstserv, "zona", x.zona, "tipo", x.tipo);
					}
				}
				return "{\"servicios\":[" + lista + "]}";
			case "_servicioshistorial.php":
				for (Servicio x : servicios.values()) {
					if (taxi != null && x.taxi == taxi && x.codstserv == 8) {
						agregar(lista, "nroservi", x.nroservi, "feini", x.feini, "direccion", x.direccion,
								"codstserv", x.codstserv);
					}
				}
				return "{\"servicios\":[" + lista + "]}";
			case "_getdataservi.php":
				if (s != null && (s.codstserv == 1 || (taxi != null && s.taxi == taxi))) {
					agregar(lista, "nroservi", s.nroservi, "feini", s.feini, "direccion", s.direccion,
							"codstserv", s.codstserv, "nombpasaj", s.pasajero, "latitud", s.latitud,
							"longitud", s.longitud, "stserv", ESTADOS.get(s.codstserv), "monto", s.monto);
				}
				return "{\"servicio\":[" + lista + "]}";
			case "_serviciosfinalizar.php":
				Tarifa tarifa = tarifas.get(f.get("tarifa"));
				if (s == null || s.taxi == null || !s.taxi.nutaxi.equals(f.get("codtaxi")) || s.codstserv != 3 || tarifa == null) {
					return "-2";
				}
				s.distancia = Double.parseDouble(f.get("distancia"));
				s.tiempo = Double.parseDouble(f.get("tiempo"));
				s.monto = tarifa.arranque + s.distancia * tarifa.valorM + s.tiempo * tarifa.valorS;
				s.tarifa = f.get("tarifa");
				s.taxi.latitud = Double.parseDouble(f.get("latitud"));
				s.taxi.longitud = Double.parseDouble(f.get("longitud"));
				s.codstserv = 7;
				return "1";
			case "_getcelluser.php":
				return s == null ? "" : s.telefono;
		}
		return null;
	}

	private static final Map<Integer, String> ESTADOS = Map.of(1, "PENDIENTE", 2, "ASIGNADO", 4, "EN PUERTA",
			3, "OCUPADO", 7, "POR COBRAR", 6, "COBRADO", 8, "TERMINADO");

	/** Agrega un objeto JSON {"clave":"valor",...} a la lista. */
	private static void agregar(StringBuilder lista, Object... pares) {
		lista.append(lista.length() > 0 ? ",{" : "{");
		for (int i = 0; i < pares.length; i += 2) {
			String valor = String.valueOf(pares[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"");
			lista.append(i > 0 ? "," : "").append('"').append(pares[i]).append("\":\"").append(valor).append('"');
		}
		lista.append('}');
	}

	private static String estado(Taxi taxi) {
		return taxi.libre ? "LIBRE" : "OCUPADO";
	}

	private static Taxi buscarTaxi(java.util.function.Function<Taxi, String> campo, String valor) {
		for (Taxi t : taxis) {
			if (campo.apply(t).equals(valor)) {
				return t;
			}
		}
		return null;
	}

	private static Servicio servicio(String nroservi) {
		try {
			return servicios.get(Integer.parseInt(nroservi.trim()));
		} catch (RuntimeException e) {
			return null;
		}
	}
}
