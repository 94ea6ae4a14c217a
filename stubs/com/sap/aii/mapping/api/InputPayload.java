// Stand-in for SAP PI's input payload (com.sap.aii.mapping.api), which no registry serves.
package com.sap.aii.mapping.api;

import java.io.InputStream;

public class InputPayload
{
	private final InputStream in;

	public InputPayload(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}
}
