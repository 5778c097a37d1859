package com.dallanex;

import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.dallanex.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Servicios Web
 * Contiene un servicio 'public String pong'
 *  
 */
public class HelloFlerry {

    String[] arrayVariables;
    String[] arrayInputs_previo;    
    String[] arrayInputs;
    String[] arrayOutputs;


		    
	/**
	 * Firma digitalmente los archivos pdf indicados
	 * @param User : user - objeto que se recibe 
	 * @param String : ruta_certificado - ruta del certificado digital
	 * @param String : pass - contraseña del certificado digital
	 * @param String : ruta_input - ruta de los archivos pdf a firmar
	 * @param String : output - ruta de los archivos pdf ya firmados
	 * @param String : ruta_marca_agua - ruta de la imagen que lleva el pdf firmado como marca de agua de fondo
	 */
	public String pong(User user, String ruta_certificado, String pass, String ruta_input, String output, String ruta_marca_agua) throws Exception{


		

		
		arrayInputs_previo=user.getNotNull();
		
		arrayInputs=new String[arrayInputs_previo.length];
		
		for (int i=0;i<arrayInputs_previo.length;i++)
		{
			
			arrayInputs[i]=rutaEnCarpeta(ruta_input, arrayInputs_previo[i]);
			
		}
		
		arrayOutputs=new String[arrayInputs.length];
		
		for (int j=0;j<arrayInputs.length;j++)
		{
			
			arrayOutputs[j]=rutaEnCarpeta(output, "FIRMADO_"+arrayInputs_previo[j]);
			
		}
		

        Security.addProvider(new BouncyCastleProvider());
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try (FileInputStream flujoCertificado = new FileInputStream(ruta_certificado)) {
        	ks.load(flujoCertificado, pass.toCharArray());
        }
        String alias = ks.aliases().nextElement();
        PrivateKey key = (PrivateKey) ks.getKey(alias, pass.toCharArray());
        Certificate[] chain = ks.getCertificateChain(alias);
        
		for(int i=0;i<arrayInputs.length;i++){
	        
	        PdfReader reader = new PdfReader(arrayInputs[i]);
	        FileOutputStream fout = new FileOutputStream(arrayOutputs[i]);
	        
	        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0',new File("/tmp"));
	        
	        PdfContentByte cb = stp.getOverContent(1);
	
	        Image image = Image.getInstance(ruta_marca_agua+"/watermark.gif");
	        image.setAbsolutePosition(100, 150);
	        image.setRotationDegrees(20);
	        cb.addImage(image, false);
	        
	        PdfSignatureAppearance sap = stp.getSignatureAppearance();
	
	        sap.setCrypto(key, chain, null, PdfSignatureAppearance.WINCER_SIGNED);
	        sap.setReason("Prueba de firma digital. Firmante Ejemplo");
	        sap.setLocation("Córdoba");
	        sap.setContact("firmante@correo.example");
	        stp.close();
        
		}
		
		return ruta_marca_agua;
		
	}
	
	private static String rutaEnCarpeta(String carpeta, String nombre) throws IOException {
		String ruta = carpeta + "/" + nombre;
		File base = new File(carpeta + "/").getCanonicalFile();
		File destino = new File(ruta).getCanonicalFile();
		if (!destino.toPath().startsWith(base.toPath())) {
			throw new IOException("Ruta fuera de la carpeta: " + nombre);
		}
		return ruta;
	}
	
}
