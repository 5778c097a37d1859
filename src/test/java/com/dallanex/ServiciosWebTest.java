/*
 * Runs the web services end to end through an embedded Axis2 server built from the project
 * repository folder. It first checks that each of the five services publishes a WSDL naming itself
 * and that Hello's ping answers over a plain GET. It then posts a SOAP pong that signs two PDFs
 * and checks the results with FirmaTest's helpers. Finally it starts four pong calls before
 * waiting on any, each with its own folder, to show that concurrent calls keep their files apart.
 * The server is stopped in a finally block.
 */
package com.dallanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.axis2.kernel.SimpleAxis2Server;
import org.junit.Test;

/**
 * Arranca el servidor Axis2 sobre el repositorio del proyecto y llama a los servicios por HTTP
 */
public class ServiciosWebTest {

	/**
	 * The requests assume the server listens on port 6060 under /axis2/services/.
	 */
	static final String SERVICIOS = "http://localhost:6060/axis2/services/";
	/**
	 * One shared HttpClient serves both the blocking and the asynchronous calls.
	 */
	static final HttpClient cliente = HttpClient.newHttpClient();

	/**
	 * Blocks until the whole response body has been read as a string.
	 */
	static HttpResponse<String> llamar(HttpRequest.Builder peticion) throws Exception {
		return cliente.send(peticion.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The envelope always asks to sign a.pdf and b.pdf; entrada and salida are pasted into the XML
	 * unescaped, so they must not contain markup characters.
	 */
	static CompletableFuture<HttpResponse<String>> pong(String servicio, String entrada, String salida) {
		String sobre = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:ns=\"http://dallanex.com\" xmlns:xsd=\"http://model.dallanex.com/xsd\"><soapenv:Body><ns:pong>"
				+ "<ns:user><xsd:ficheros>a.pdf</xsd:ficheros><xsd:ficheros>b.pdf</xsd:ficheros></ns:user>"
				+ "<ns:ruta_certificado>certificado.p12</ns:ruta_certificado><ns:pass>CHANGE_ME</ns:pass>"
				+ "<ns:ruta_input>" + entrada + "</ns:ruta_input><ns:output>" + salida + "</ns:output>"
				+ "<ns:ruta_marca_agua>.</ns:ruta_marca_agua></ns:pong></soapenv:Body></soapenv:Envelope>";
		// sendAsync returns at once, so several pong calls can be in flight together; SOAPAction
		// "urn:pong" selects the operation.
		return cliente.sendAsync(HttpRequest.newBuilder(URI.create(SERVICIOS + servicio))
				.header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "urn:pong")
				.POST(HttpRequest.BodyPublishers.ofString(sobre)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void servidorPublicaLosServiciosYFirma() throws Exception {
		// This class has no setup of its own, so it borrows FirmaTest's to get the keystore,
		// watermark and base PDF.
		FirmaTest.prepararEntradas();
		FirmaTest.crearPdf("entradas_web/a.pdf");
		FirmaTest.crearPdf("entradas_web/b.pdf");
		new java.io.File("salidas_web").mkdirs();
		// el mismo repositorio que usa el arranque del README; start() es protegido
		SimpleAxis2Server servidor = new SimpleAxis2Server(System.getProperty("basedir") + "/repositorio", null) {
			{
				// The instance initializer runs right after the superclass constructor, so the
				// server is running once this expression completes; if the "basedir" property is
				// unset the path becomes "null/repositorio".
				start();
			}
		};
		try {
			for (String servicio : new String[] { "Hello", "HelloFlerry", "HelloFlerry2", "HelloFlerry3", "HelloFlerry_old" }) {
				HttpResponse<String> wsdl = llamar(HttpRequest.newBuilder(URI.create(SERVICIOS + servicio + "?wsdl")));
				// The service name is the assertion message, so a failure shows which service has
				// no WSDL.
				assertEquals(servicio, 200, wsdl.statusCode());
				assertTrue(wsdl.body().contains("<wsdl:documentation>" + servicio + "</wsdl:documentation>"));
			}
			// A GET on service/operation calls ping without a SOAP envelope; the answer comes back
			// wrapped in ns:return.
			assertTrue(llamar(HttpRequest.newBuilder(URI.create(SERVICIOS + "Hello/ping"))).body()
					.contains("<ns:return>Hola Amigo</ns:return>"));

			HttpResponse<String> pong = pong("HelloFlerry", "entradas_web", "salidas_web").join();
			// The response body is the assertion message, so a failure shows the returned fault
			// text.
			assertEquals(pong.body(), 200, pong.statusCode());
			FirmaTest.comprobarFirmado("salidas_web/FIRMADO_a.pdf");
			FirmaTest.comprobarFirmado("salidas_web/FIRMADO_b.pdf");

			// llamadas simultaneas: cada una firma sus propios ficheros en su propia salida
			String[] servicios = { "HelloFlerry", "HelloFlerry", "HelloFlerry_old", "HelloFlerry_old" };
			for (int i = 0; i < servicios.length; i++) {
				FirmaTest.crearPdf("simultaneas/" + i + "/a.pdf");
				FirmaTest.crearPdf("simultaneas/" + i + "/b.pdf");
			}
			List<CompletableFuture<HttpResponse<String>>> llamadas = new ArrayList<>();
			for (int i = 0; i < servicios.length; i++) {
				// Each call reads and writes in its own folder "simultaneas/i"; all four are
				// started before any join so they overlap.
				llamadas.add(pong(servicios[i], "simultaneas/" + i, "simultaneas/" + i));
			}
			for (int i = 0; i < servicios.length; i++) {
				// Joining in order only waits; the calls have already run side by side.
				assertEquals(200, llamadas.get(i).join().statusCode());
				FirmaTest.comprobarFirmado("simultaneas/" + i + "/FIRMADO_a.pdf");
				FirmaTest.comprobarFirmado("simultaneas/" + i + "/FIRMADO_b.pdf");
			}
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			servidor.stop();
		}
	}

}
