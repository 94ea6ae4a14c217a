// Stand-in for SAP PI's mapping output (com.sap.aii.mapping.api), which no registry serves.
package com.sap.aii.mapping.api;

public class TransformationOutput
{
	private final OutputPayload payload;

	public TransformationOutput(OutputPayload payload) {
		this.payload = payload;
	}

	public OutputPayload getOutputPayload() {
		return payload;
	}
}
