// Stand-in for SAP PI's message header (com.sap.aii.mapping.api), which no registry serves.
package com.sap.aii.mapping.api;

public class InputHeader
{
	private final String senderService;

	public InputHeader(String senderService) {
		this.senderService = senderService;
	}

	public String getSenderService() {
		return senderService;
	}
}
