package com.dallanex;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;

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
 * Contiene los servicios 'public String ping' y 'public String mipera'
 *  
 */
public class HelloFlerry2 {

    /**
     * Per-instance, unlike the static array in the other signer classes, so each object keeps the
     * paths from its own last mipera call.
     */
    String[] arrayVariables;
	

	/**
	 * Dummy: devuelve el parametro recibido
	 * @param String - parametro que se recibe
	 */
	public String ping(String texto){
		
		
		// Returns the argument unchanged, which makes it a simple round-trip check for the
		// service.
		return texto;
		
	}
	
	
	public String mipera() throws Exception{
		
		int contador_frases=0;
		System.out.print("mi ruta"+System.getProperty("user.dir")); //contiene ruta de mi aplicación
		// The two-argument File constructor joins user.dir and the name, so the list is always
		// looked up in the process working directory.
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
				// Counts lines. For example, a list with three lines sets the counter to 3, which
				// gives the array three slots.
				contador_frases++;
			}
			System.out.println(contador_frases);
			arrayVariables= new String [contador_frases];
			
			System.out.println(arrayVariables.length);
			fd.close();
			
			
        }
        catch (FileNotFoundException e) {
          System.err.println("No pudo abrir el archivo: " + e.getMessage());
          // Rethrown so a missing list ends mipera instead of letting it sign with no paths.
          throw e;
        } 
        catch (IOException e) {
          System.err.println("No pudo leer línea: " + e.getMessage());
        }
		
		try
		{
			FileInputStream fd =new FileInputStream(fichero);
			BufferedReader bf=new BufferedReader(new InputStreamReader(fd));
			String line=bf.readLine();
			
			// Second pass. Line i of the file goes into slot i, up to the size found in the first
			// pass.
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
		
		
        Security.addProvider(new BouncyCastleProvider());
        KeyStore ks = KeyStore.getInstance("pkcs12");
        // The keystore path is taken as relative to user.dir: a line such as cert.p12 becomes
        // user.dir/cert.p12.
        File rutaCertificado= new File(System.getProperty("user.dir"),arrayVariables[0]);
        
        try (FileInputStream flujoCertificado = new FileInputStream(rutaCertificado)) {
        	ks.load(flujoCertificado, "CHANGE_ME".toCharArray());
        }
        // Key and chain both come from the first alias, opened with the same password as the
        // store.
        String alias = ks.aliases().nextElement();
        PrivateKey key = (PrivateKey) ks.getKey(alias, "CHANGE_ME".toCharArray());
        Certificate[] chain = ks.getCertificateChain(alias);
        
        File archivoPdf=new File(System.getProperty("user.dir"),arrayVariables[1]);
        
        // iText gets an absolute path, so the result does not depend on how the library resolves
        // relative names.
        PdfReader reader = new PdfReader(archivoPdf.getAbsolutePath());
        
        
        File archivoSalida=new File(System.getProperty("user.dir"),arrayVariables[2]);
        
        FileOutputStream fout = new FileOutputStream(archivoSalida);
        
        // A null char keeps the input's PDF version, and the directory argument sends iText's
        // temporary copy to /tmp.
        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0',new File("/tmp"));
        
        PdfContentByte cb = stp.getOverContent(1);

        // Unlike the PDF paths, the image name is not joined to user.dir.
        Image image = Image.getInstance("watermark.gif");
        image.setAbsolutePosition(100, 150);
        image.setRotationDegrees(20);
        cb.addImage(image, false);
        
        PdfSignatureAppearance sap = stp.getSignatureAppearance();
        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
        sap.setReason("Prueba de firma digital con iText");
        sap.setLocation("Córdoba");
        sap.setContact("Empresa Ejemplo");
        // The signature is computed and written here, after all appearance fields are set.
        stp.close();
        
        // Returns the list file's absolute path, not the signed PDF's, so callers can see which
        // fichero.txt was used.
        return fichero.getAbsolutePath();
		
	}
	
	
}
