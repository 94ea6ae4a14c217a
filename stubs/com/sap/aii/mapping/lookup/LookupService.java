// Stand-in for SAP PI's lookup service (com.sap.aii.mapping.lookup), which no registry serves.
package com.sap.aii.mapping.lookup;

import java.io.InputStream;

public class LookupService
{
	/**
	 * Ignores both arguments, unlike PI, which looks the channel up by service and name.
	 */
	public static Channel getChannel(String service, String channelName) {
		return new Channel();
	}

	public static RfcAccessor getRfcAccessor(Channel channel) {
		return new RfcAccessor();
	}

	public static XmlPayload getXmlPayload(InputStream content) {
		return new XmlPayload(content);
	}
}
