// Stand-in for SAP PI's mapping base class (com.sap.aii.mapping.api), which no registry serves.
// Its trace prints each message with its level to standard error.
package com.sap.aii.mapping.api;

public abstract class AbstractTransformation
{
	private final AbstractTrace trace = new AbstractTrace() {
		public void addInfo(String message) {
			System.err.println("INFO: " + message);
		}

		public void addWarning(String message) {
			System.err.println("WARNING: " + message);
		}

		public void addDebugMessage(String message) {
			System.err.println("DEBUG: " + message);
		}
	};

	public abstract void transform(TransformationInput in, TransformationOutput out) throws StreamTransformationException;

	protected AbstractTrace getTrace() {
		return trace;
	}
}
