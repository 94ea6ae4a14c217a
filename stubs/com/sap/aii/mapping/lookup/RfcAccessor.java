// Stand-in for SAP PI's RFC lookup (com.sap.aii.mapping.lookup), which no registry serves.
// It calls the function module in the SAP backend; here that is the stand-in backend.ZFNC_NFE0002.
package com.sap.aii.mapping.lookup;

import backend.ZFNC_NFE0002;

public class RfcAccessor
{
	public XmlPayload call(XmlPayload request) throws Exception {
		return new XmlPayload(ZFNC_NFE0002.call(request.getContent()));
	}
}
