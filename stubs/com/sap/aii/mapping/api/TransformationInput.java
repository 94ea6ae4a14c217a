// Stand-in for SAP PI's mapping input (com.sap.aii.mapping.api), which no registry serves.
package com.sap.aii.mapping.api;

public class TransformationInput
{
	private final InputHeader header;
	private final InputPayload payload;

	public TransformationInput(InputHeader header, InputPayload payload) {
		this.header = header;
		this.payload = payload;
	}

	public InputHeader getInputHeader() {
		return header;
	}

	public InputPayload getInputPayload() {
		return payload;
	}
}
