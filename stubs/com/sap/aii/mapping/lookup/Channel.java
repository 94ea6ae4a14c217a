// Stand-in for SAP PI's lookup channel (com.sap.aii.mapping.lookup), which no registry serves.
// Here every channel leads to the one stand-in backend, backend.ZFNC_NFE0002.
package com.sap.aii.mapping.lookup;

public class Channel
{
}
