// Stand-in for SAP PI's output attachments (com.sap.aii.mapping.api): the mapping only declares it.
package com.sap.aii.mapping.api;

public class OutputAttachments
{
}
