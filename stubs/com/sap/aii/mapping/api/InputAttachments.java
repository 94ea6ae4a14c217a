// Stand-in for SAP PI's input attachments (com.sap.aii.mapping.api): the mapping only declares it.
package com.sap.aii.mapping.api;

public class InputAttachments
{
}
