/*
 * Stand-in (stubs/): ParseInstallation del SDK de Parse (sin servidor de push). El id de instalación
 * es un UUID aleatorio hecho una vez y conservado.
 */
package com.parse;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class ParseInstallation {

	private static ParseInstallation actual;

	private final String installationId = UUID.randomUUID().toString();
	final Set<String> canales = new LinkedHashSet<String>();

	public static synchronized ParseInstallation getCurrentInstallation() {
		if (actual == null) {
			actual = new ParseInstallation();
		}
		return actual;
	}

	public String getInstallationId() {
		return installationId;
	}
}
