// Stand-in for SAP PI's lookup payload (com.sap.aii.mapping.lookup), which no registry serves.
package com.sap.aii.mapping.lookup;

import java.io.InputStream;

public class XmlPayload
{
	private final InputStream content;

	XmlPayload(InputStream content) {
		this.content = content;
	}

	public InputStream getContent() {
		return content;
	}
}
