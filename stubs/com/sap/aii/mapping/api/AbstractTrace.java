// Stand-in for SAP PI's mapping trace (com.sap.aii.mapping.api), which no registry serves: only the members that the mapping calls.
package com.sap.aii.mapping.api;

public abstract class AbstractTrace
{
	public abstract void addInfo(String message);

	public abstract void addWarning(String message);

	public abstract void addDebugMessage(String message);
}
