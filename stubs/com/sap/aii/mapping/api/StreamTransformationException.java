// Stand-in for SAP PI's mapping exception (com.sap.aii.mapping.api), which no registry serves.
package com.sap.aii.mapping.api;

public class StreamTransformationException extends Exception
{
}
