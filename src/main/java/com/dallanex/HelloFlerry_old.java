/*
 * Signs PDF files with the first private key and certificate chain found in a PKCS#12 keystore,
 * after stamping a rotated watermark image onto page 1. pong takes the file names the User reports
 * as filled in, builds input and output paths from them, and signs each file in turn. mipera first
 * reads a register file in the working directory into arrayVariables, then signs one input into
 * one output. The array fields are instance state that each call overwrites, so concurrent calls
 * on one instance would overwrite each other's arrays.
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

public class HelloFlerry_old {

	/**** VARIABLES DE PRUEBA ***/

	//Los array que estan debajo definen la lectura de las variables de entrada y de salida.
	String[] arrayVariables;
	/**
	 * Bare file names from the User; arrayInputs and arrayOutputs hold full paths at the same
	 * indexes.
	 */
	String[] arrayInputs_previo;
	String[] arrayInputs;
	String[] arrayOutputs;

	public String ping(String name) {
		return name + "amiguete";
	}
	
	
	public String pong(User user,String ruta_certificado, String pass, String ruta_input, String output,String ruta_marca_agua) throws Exception{
		//Configuración de las variables de entrada y las de salida//
				arrayInputs_previo = user.getNotNull();//Con esto obtenemos todas las variables que se han rellenado.
				arrayInputs = new String [arrayInputs_previo.length];
				for(int i=0;i<arrayInputs_previo.length;i++){
					// For example, ruta_input "/in" and name "a.pdf" give "/in/a.pdf".
					arrayInputs[i]=ruta_input+"/"+arrayInputs_previo[i];//Concatenamos la ruta con cada una de las variables.
				}
				arrayOutputs = new String[arrayInputs.length];
				for(int j=0;j<arrayInputs.length;j++){
					// With output "/out", the same "a.pdf" gives "/out/FIRMADO_a.pdf", so index i
					// pairs each input with its output.
					arrayOutputs[j]=output+"/"+"FIRMADO_"+arrayInputs_previo[j];//Creamos array de rutas metiendo el nombre del fichero recogido.
				}
				
				// iText signing needs the BouncyCastle provider; Security.addProvider does nothing
				// if a provider with that name is already installed.
				Security.addProvider(new BouncyCastleProvider());
				KeyStore ks = KeyStore.getInstance("pkcs12");
				try (FileInputStream flujoCertificado = new FileInputStream(ruta_certificado)) {
					ks.load(flujoCertificado, pass.toCharArray());
				}
				// Only the first alias is used, and an empty keystore makes nextElement throw
				// NoSuchElementException.
				String alias = ks.aliases().nextElement();
				PrivateKey key = (PrivateKey) ks.getKey(alias, pass.toCharArray());
				Certificate[]  chain = ks.getCertificateChain(alias);
				
				
				/*** PROCESO DE FIRMA ***/
				for(int i=0;i<arrayInputs.length;i++){
					PdfReader reader = new PdfReader(arrayInputs[i]);//Ruta del archivo PDF
					FileOutputStream fout = new FileOutputStream(arrayOutputs[i]);
					// '\0' keeps the input's PDF version, and the /tmp directory makes iText
					// buffer the output in a temporary file instead of memory.
					PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', new File("/tmp"));
					// Over-content draws above the page's existing content. The image goes at
					// (100, 150) points, turned 20 degrees.
					PdfContentByte cb = stp.getOverContent(1);
					Image image=Image.getInstance(ruta_marca_agua+"/watermark.gif");
					image.setAbsolutePosition(100, 150);
					image.setRotationDegrees(20);
					cb.addImage(image, false);
					PdfSignatureAppearance sap = stp.getSignatureAppearance();
	 
					// No CRLs are passed, so only the key and chain go into the signature.
					sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
					sap.setReason("Prueba de firma digital. Firmante Ejemplo");
					sap.setLocation("Córdoba");
					sap.setContact("firmante@correo.example");
					// Closing the stamper computes the signature and writes the file. If one file
					// fails, files signed earlier stay written and later ones are not produced.
					stp.close();
				}
				/*** FIN PROCESO DE FIRMA ***/
              	return ruta_marca_agua;
	}
	/**
	 * Returns the same User object it receives.
	 */
	public User complexPing(User user) {
		return user;
	}
	
	public String mipera(String input, String ruta_certificado, String pass, String output) throws Exception {
		/** METODO PARA LEER DE REGISTRO ****/
		int contador_frases = 0;
		System.out.print("mi ruta"+System.getProperty("user.dir"));
		// The register is read from the JVM's working directory, so results depend on where the
		// process starts.
		File fichero = new File(System.getProperty("user.dir"),"fichero.txt");//ruta del registro
		
		 try
	     {
	           FileInputStream fd = new FileInputStream(fichero);
	           BufferedReader bf = new BufferedReader (new InputStreamReader(fd));
	           String line = bf.readLine();
	           while(line!=null){
	        	   System.out.println(line);
	        	   line=bf.readLine();
	        	  // The count rises once per line read, so a three-line file gives 3.
	        	  contador_frases++;
	           }
	           System.out.println(contador_frases);//Ver cuantas líneas hay registradas
	           arrayVariables= new String [contador_frases];
	           System.out.println(arrayVariables.length);
	  
	           fd.close();
	     }
	     catch(FileNotFoundException e)
	     {
	           System.err.println("No pudo abrir el archivo: "+e.getMessage());
	     }
	     catch(IOException e)
	     {
	           System.err.println("No pudo leer línea: "+e.getMessage());
	     }
		 // A second pass reopens the file to fill the array sized by the first pass. If the file
		 // can't be opened, the exception is caught before the loop runs.
		 try
		 {//Meter los nombres al array de cadenas(las variables)
		       FileInputStream fd2 = new FileInputStream(fichero);
		       BufferedReader bf2 = new BufferedReader (new InputStreamReader(fd2));
		       String line2 = bf2.readLine();
		       for(int i=0;i<arrayVariables.length;i++){
		    	  arrayVariables[i]=line2;
		          line2=bf2.readLine();
		       }
		       fd2.close();
		}
		catch(FileNotFoundException e)
		{
		       System.err.println("No pudo abrir el archivo: "+e.getMessage());
		}
		catch(IOException e)
		{
		       System.err.println("No pudo leer línea: "+e.getMessage());
		}
		/*** fin lectura de registro ***/
		
		
		
		Security.addProvider(new BouncyCastleProvider());
		KeyStore ks = KeyStore.getInstance("pkcs12");
		try (FileInputStream flujoCertificado = new FileInputStream(ruta_certificado)) {
			ks.load(flujoCertificado, pass.toCharArray());
		}
		String alias = ks.aliases().nextElement();
		PrivateKey key = (PrivateKey) ks.getKey(alias, pass.toCharArray());
		Certificate[]  chain = ks.getCertificateChain(alias);
		
		PdfReader reader = new PdfReader(input);//Ruta del archivo PDF original
		FileOutputStream fout = new FileOutputStream(output);//Ruta de salida del archivo
		
		PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', new File("/tmp"));
		PdfContentByte cb = stp.getOverContent(1);
		// The relative name resolves against the working directory, unlike pong, which takes a
		// folder parameter.
		Image image=Image.getInstance("watermark.gif");//añadiendo proceso para marca de agua
		image.setAbsolutePosition(100, 150);
		image.setRotationDegrees(20);
		cb.addImage(image, false);
		PdfSignatureAppearance sap = stp.getSignatureAppearance();
 
		sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
		sap.setReason("Prueba de firma digital con iText");
		sap.setLocation("Córdoba");
		sap.setContact("Empresa Ejemplo");
		stp.close();
		
		
		// Returns the register file's path, not the signed PDF's.
		return fichero.getAbsolutePath();
	}
}
