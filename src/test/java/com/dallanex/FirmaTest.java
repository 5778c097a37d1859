/*
 * Tests that drive the signing entry points and check the PDFs they produce, working from files in
 * the current directory. The one-time setup makes the keystore, a watermark image and a base PDF.
 * Most tests first write a three-line instruction file (keystore, input PDF, output PDF) with
 * escribir, then call an entry point. comprobarFirmado then opens the result and checks its
 * signature and watermark against that same keystore. ServiciosWebTest reuses these static
 * helpers.
 */
package com.dallanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallanex.model.User;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Pruebas de firma: se ejecutan en target/trabajo, donde el codigo busca fichero.txt, watermark.gif y C:/wamp/...
 */
public class FirmaTest {

	static final String WAMP = "C:/wamp/www/FlexContafincas/";

	@BeforeClass
	public static void prepararEntradas() throws Exception {
		// The keystore is generated only when absent, so later runs keep the same key pair that
		// comprobarFirmado compares against.
		if (!new File("certificado.p12").exists()) {
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "firmante", "-keyalg", "RSA", "-dname", "CN=Firmante de prueba", "-storetype", "pkcs12",
					"-keystore", "certificado.p12", "-storepass", "CHANGE_ME", "-keypass", "CHANGE_ME").inheritIO().start();
			// keytool's exit code must be 0, so a failed key generation stops setup here instead
			// of failing later in every signing test.
			assertEquals(0, keytool.waitFor());
		}
		// The blank 20x20 image only has to exist as a file; the checks only look for XObject
		// resources on page 1.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "gif", new File("watermark.gif"));
		crearPdf("entrada.pdf");
	}

	static void crearPdf(String ruta) throws Exception {
		// getAbsoluteFile is needed because a bare name such as "entrada.pdf" has a null parent;
		// the parent folders are then created for nested paths like "entradas/a.pdf".
		new File(ruta).getAbsoluteFile().getParentFile().mkdirs();
		Document documento = new Document();
		PdfWriter.getInstance(documento, new FileOutputStream(ruta));
		documento.open();
		documento.add(new Paragraph("Documento de prueba"));
		documento.close();
	}

	static void escribir(String ruta, String... lineas) throws IOException {
		new File(ruta).getAbsoluteFile().getParentFile().mkdirs();
		// Files.write creates or truncates the file and ends each given line with the line
		// separator, so the lines keep the order passed in.
		Files.write(new File(ruta).toPath(), Arrays.asList(lineas));
	}

	/** Firma valida del certificado de prueba, que cubre todo el documento, y marca de agua en la pagina 1 */
	static void comprobarFirmado(String ruta) throws Exception {
		// Only the first signature name is checked; a PDF with no signature makes get(0) throw,
		// which fails the test.
		PdfReader reader = new PdfReader(ruta);
		AcroFields campos = reader.getAcroFields();
		String nombre = campos.getSignatureNames().get(0);
		// Covering the whole document means nothing was appended after the signature.
		assertTrue(campos.signatureCoversWholeDocument(nombre));
		PdfPKCS7 firma = campos.verifySignature(nombre);
		assertTrue(firma.verify());
		KeyStore ks = KeyStore.getInstance("pkcs12");
		ks.load(new FileInputStream("certificado.p12"), "CHANGE_ME".toCharArray());
		// The signer must be the "firmante" certificate from the keystore made in setup, not
		// merely any valid signature.
		assertEquals(ks.getCertificate("firmante"), firma.getSigningCertificate());
		// The watermark counts as present when page 1's Resources dictionary has any XObject
		// entry.
		assertNotNull(reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT));
	}

	/**
	 * The varargs array keeps null entries as given, so usuario("a.pdf", null, "b.pdf") holds
	 * three elements.
	 */
	static User usuario(String... ficheros) {
		User user = new User();
		user.setFicheros(ficheros);
		return user;
	}

	@Test
	public void firmador2FirmaSegunFichero() throws Exception {
		escribir("fichero.txt", "certificado.p12", "entrada.pdf", "firmador2.pdf");
		Firmador2.main(new String[0]);
		comprobarFirmado("firmador2.pdf");
	}

	@Test
	public void firmandoFirmaSegunFicheroDeWamp() throws Exception {
		// The instruction file goes under the fixed folder, but the keystore, input and output
		// names in it stay relative to the working directory.
		escribir(WAMP + "pruebafirma/fichero.txt", "certificado.p12", "entrada.pdf", "firmando.pdf");
		new Firmando("texto");
		comprobarFirmado("firmando.pdf");
	}

	@Test
	public void helloFlerryPongFirmaCadaNombreRelleno() throws Exception {
		crearPdf("entradas/a.pdf");
		crearPdf("entradas/b.pdf");
		new File("salidas").mkdirs();
		// The null sits between two names; only FIRMADO_a.pdf and FIRMADO_b.pdf are expected in
		// "salidas".
		User user = usuario("a.pdf", null, "b.pdf");
		// pong is expected to return ".", the value passed as its last argument.
		assertEquals(".", new HelloFlerry().pong(user, "certificado.p12", "CHANGE_ME", "entradas", "salidas", "."));
		comprobarFirmado("salidas/FIRMADO_a.pdf");
		comprobarFirmado("salidas/FIRMADO_b.pdf");
	}

	@Test
	public void helloFlerryPongRechazaRutaFueraDeCarpeta() throws Exception {
		crearPdf("x.pdf");
		try {
			// fail() throws an AssertionError, which the IOException catch does not trap, so a
			// missing rejection fails the test.
			new HelloFlerry().pong(usuario("../x.pdf"), "certificado.p12", "CHANGE_ME", "entradas", "salidas", ".");
			fail();
		} catch (IOException e) {
			// startsWith lets the message carry further text after the rejected name.
			assertTrue(e.getMessage().startsWith("Ruta fuera de la carpeta: ../x.pdf"));
		}
	}

	@Test
	public void helloFlerryOldPongFirma() throws Exception {
		crearPdf("entradas_old/a.pdf");
		new File("salidas_old").mkdirs();
		new HelloFlerry_old().pong(usuario("a.pdf"), "certificado.p12", "CHANGE_ME", "entradas_old", "salidas_old", ".");
		comprobarFirmado("salidas_old/FIRMADO_a.pdf");
	}

	@Test
	public void helloFlerry2MiperaFirmaSegunFichero() throws Exception {
		escribir("fichero.txt", "certificado.p12", "entrada.pdf", "mipera2.pdf");
		// mipera is expected to return the absolute path of the instruction file it read.
		assertEquals(new File("fichero.txt").getAbsolutePath(), new HelloFlerry2().mipera());
		comprobarFirmado("mipera2.pdf");
	}

	@Test
	public void helloFlerry3MiperaFirmaLosDosDocumentosFijos() throws Exception {
		// Both input PDFs are created in this fixed folder; the results are expected beside them
		// with the _FIRMAT suffix.
		String carpeta = WAMP + "FirmaDigital/bin-debug/documentos_firmados/";
		crearPdf(carpeta + "documento.pdf");
		crearPdf(carpeta + "documento2.pdf");
		escribir("fichero.txt", "certificado.p12", "entrada.pdf", "salida.pdf");
		// Two empty User objects are passed; the documents to sign come only from the fixed
		// folder.
		new HelloFlerry3().mipera(new User(), "certificado.p12", "CHANGE_ME", new User());
		comprobarFirmado(carpeta + "documento_FIRMAT.pdf");
		comprobarFirmado(carpeta + "documento2_FIRMAT.pdf");
	}

	@Test
	public void helloFlerryOldMiperaFirmaUnFichero() throws Exception {
		escribir("fichero.txt", "certificado.p12", "entrada.pdf", "salida.pdf");
		// The input, keystore, password and output are given directly as arguments.
		new HelloFlerry_old().mipera("entrada.pdf", "certificado.p12", "CHANGE_ME", "mipera_old.pdf");
		comprobarFirmado("mipera_old.pdf");
	}

	@Test
	public void ecos() {
		User user = usuario("a.pdf");
		// Each service class is checked separately: the ping echoes, and assertSame requires the
		// very same User object back, not a copy.
		assertEquals("Hola Amigo", new Hello().ping());
		assertEquals("ppe", new Firmador2().ping());
		assertEquals("hola", new HelloFlerry2().ping("hola"));
		assertEquals("hola", new HelloFlerry3().ping("hola"));
		assertEquals("holaamiguete", new HelloFlerry_old().ping("hola"));
		assertSame(user, new HelloFlerry3().complexPing(user));
		assertSame(user, new HelloFlerry3().pong(user));
		assertSame(user, new HelloFlerry_old().complexPing(user));
	}

}
