// Stand-in for SAP PI's output payload (com.sap.aii.mapping.api), which no registry serves.
package com.sap.aii.mapping.api;

import java.io.OutputStream;

public class OutputPayload
{
	private final OutputStream out;

	public OutputPayload(OutputStream out) {
		this.out = out;
	}

	public OutputStream getOutputStream() {
		return out;
	}
}
