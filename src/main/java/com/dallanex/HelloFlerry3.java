/*
 * Groups several service calls. ping, complexPing and pong return their argument unchanged, and
 * mipera signs two PDFs. mipera pairs the fixed input paths in arrayInputs with arrayOutputs by
 * index, so input i is written signed to output i. For each pair it loads the keystore from the
 * caller's path and password, stamps a watermark on page 1, and closes the stamper to write the
 * signature. It also reads fichero.txt from user.dir into arrayVariables, but the signing loop
 * takes no paths from that array. The returned string is fixed.
 */
package com.dallanex;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.dallanex.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Servicios Web
 * Contiene los servicios 'ping', 'complexPing', 'pong' y 'mipera'
 *  
 */
public class HelloFlerry3 {

    String[] arrayVariables;
    
    /**
     * Holds the PDFs to sign. Each one pairs by index with arrayOutputs.
     */
    String[] arrayInputs;
    String[] arrayOutputs;

	/**
	 * Dummy: devuelve el parametro recibido
	 * @param String - parametro que se recibe
	 */
	public String ping(String texto){
		
		
		// Echoes the text argument for round-trip checks.
		return texto;
		
	}
	
	/**
	 * Dummy: devuelve el parametro recibido
	 * @param User - parametro que se recibe
	 */
	public User complexPing(User usuario){
		
		
		// Returns the same User object it receives, with no copy made.
		return usuario;
		
	}
	
	
	/**
	 * Dummy: devuelve el parametro recibido
	 * @param User inputa - parametro que se recibe
	 */
	public User pong(User inputa){
		
		
		return inputa;
		
	}
		
	
	/**
	 * Firma digitalmente dos documentos pdf de rutas fijas
	 * @param String ruta_certificado - ruta del certificado digital
	 * @param String pass - contraseña del certificado digital
	 */
	public String mipera(User input, String ruta_certificado, String pass, User output) throws Exception{
		
		// Line counter for fichero.txt. For example, two lines give an array of two slots.
		int contador_frases=0;
		
		// Exactly two inputs, matching the two entries in arrayOutputs, so the loop below covers
		// both pairs.
		arrayInputs= new String[2];

		arrayInputs[0]="C:/wamp/www/FlexContafincas/FirmaDigital/bin-debug/documentos_firmados/documento.pdf";
		arrayInputs[1]="C:/wamp/www/FlexContafincas/FirmaDigital/bin-debug/documentos_firmados/documento2.pdf";
		
		
		arrayOutputs= new String[2];
		// Same folder as the inputs, with a suffix so the originals are not overwritten.
		arrayOutputs[0]="C:/wamp/www/FlexContafincas/FirmaDigital/bin-debug/documentos_firmados/documento_FIRMAT.pdf";
		arrayOutputs[1]="C:/wamp/www/FlexContafincas/FirmaDigital/bin-debug/documentos_firmados/documento2_FIRMAT.pdf";
		
		
		System.out.print("mi ruta"+System.getProperty("user.dir")); //contiene ruta de mi aplicación
		File fichero= new File(System.getProperty("user.dir"),"fichero.txt");
		
		//Recuento de lineas del archivo
		
		try
		{
			FileInputStream fd =new FileInputStream(fichero);
			BufferedReader bf=new BufferedReader(new InputStreamReader(fd));
			String line=bf.readLine();
			
			while(line!=null)
			{
				System.out.println(line);
				line=bf.readLine();
				contador_frases++;
			}
			System.out.println(contador_frases);
			arrayVariables= new String [contador_frases];
			
			System.out.println(arrayVariables.length);
			fd.close();
			
			
        }
        catch (FileNotFoundException e) {
          // A missing list is only logged here, and the signing still runs because its paths come
          // from the fixed arrays.
          System.err.println("No pudo abrir el archivo: " + e.getMessage());
        } 
        catch (IOException e) {
          System.err.println("No pudo leer línea: " + e.getMessage());
        }
		
		try
		{
			FileInputStream fd =new FileInputStream(fichero);
			BufferedReader bf=new BufferedReader(new InputStreamReader(fd));
			String line=bf.readLine();
			
			// Copies each line into the matching slot, up to the count from the first pass.
			for(int i=0;i<arrayVariables.length;i++)
			{
				arrayVariables[i]=line;
				line=bf.readLine();
			}

			fd.close();
			
			
        }
        catch (FileNotFoundException e) {
          System.err.println("No pudo abrir el archivo: " + e.getMessage());
        } 
        catch (IOException e) {
          System.err.println("No pudo leer línea: " + e.getMessage());
        }
		
		
        // Registering an already installed provider is a no-op, so repeated calls do not add
        // duplicates.
        Security.addProvider(new BouncyCastleProvider());
        KeyStore ks = KeyStore.getInstance("pkcs12");
        
        for(int i=0;i<arrayInputs.length;i++)
        
        {
	        // The keystore is reloaded on every pass. load replaces the previous contents, so each
	        // document is signed with the same first-alias key.
	        try (FileInputStream flujoCertificado = new FileInputStream(ruta_certificado)) {
	        	ks.load(flujoCertificado, pass.toCharArray());
	        }
	        String alias = ks.aliases().nextElement();
	        PrivateKey key = (PrivateKey) ks.getKey(alias, pass.toCharArray());
	        Certificate[] chain = ks.getCertificateChain(alias);
	        
	        PdfReader reader = new PdfReader(arrayInputs[i]);
	        
	        // Opening the output stream creates or truncates the signed file before any signing is
	        // done.
	        FileOutputStream fout = new FileOutputStream(arrayOutputs[i]);
	        
	        // '\0' keeps each input's PDF version, and /tmp holds iText's temporary copy of the
	        // signed file.
	        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0',new File("/tmp"));
	        
	        // Only page 1 gets the watermark, whatever the document's page count.
	        PdfContentByte cb = stp.getOverContent(1);
	
	        Image image = Image.getInstance("watermark.gif");
	        // Coordinates are PDF user units from the lower-left corner, and the image is turned
	        // by 20 degrees.
	        image.setAbsolutePosition(100, 150);
	        image.setRotationDegrees(20);
	        cb.addImage(image, false);
	        
	        PdfSignatureAppearance sap = stp.getSignatureAppearance();
	        // Null leaves out revocation lists; the last argument selects iText's signature
	        // format.
	        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
	        sap.setReason("Prueba de firma digital con iText");
	        sap.setLocation("Córdoba");
	        sap.setContact("Empresa Ejemplo");
	        // Closing writes the signed PDF. The next pass then opens a new reader and stamper for
	        // its own pair.
	        stp.close();
	        
        }
        
         // Returns a fixed text whatever the outcome of signing, so callers learn about failure
         // only through a thrown exception.
         return "hola amigehteee";
		
	}
	
	
}
