package com.dallanex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Objeto que rellena el cliente de los servicios web
 * Contiene los nombres de los archivos pdf a firmar
 *  
 */
public class User {

	private String[] ficheros;

	public String[] getFicheros() {
		return ficheros;
	}

	public void setFicheros(String[] ficheros) {
		this.ficheros = ficheros;
	}

	/**
	 * Devuelve, en orden, los nombres que se han rellenado
	 */
	public String[] getNotNull() {
		List<String> rellenos = new ArrayList<String>();
		if (ficheros != null) {
			for (String fichero : ficheros) {
				if (fichero != null) {
					rellenos.add(fichero);
				}
			}
		}
		return rellenos.toArray(new String[0]);
	}

}
