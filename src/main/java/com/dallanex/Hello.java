package com.dallanex;

/**
 * Servicios Web
 * Contiene un servicio 'public String ping'
 *  
 */
public class Hello {

    static String[] arrayVariables;

	/**
	 * Dummy: devuelve un saludo fijo
	 */
	public String ping(){
		
		return "Hola Amigo";
		
	}
	
}
