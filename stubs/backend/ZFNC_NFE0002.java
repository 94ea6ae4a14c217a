// Stand-in for the SAP backend's RFC function module ZFNC_NFE0002, which can't be had here.
// It looks up the NF-e's recipient in a Java properties file named by the system property nfe.recipients:
// key = the NF-e access key (IV_CHNFE), value = the recipient's e-mail; an optional key "<access key>.danfe"
// names the DANFE PDF file, relative to the recipients file. It answers EV_TARGET_EMAIL for a known key, and
// EV_DANFE_BINARY, the PDF's bytes in base64, where a PDF is named; an unknown key gets neither.
package backend;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

public class ZFNC_NFE0002
{
	public static InputStream call(InputStream request) throws Exception {
		String key = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request)
				.getElementsByTagName("IV_CHNFE").item(0).getTextContent();

		Path file = Paths.get(System.getProperty("nfe.recipients"));
		Properties recipients = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			recipients.load(in);
		}

		StringBuilder response = new StringBuilder(
				"<ns0:ZFNC_NFE0002.Response xmlns:ns0='urn:sap-com:document:sap:rfc:functions'>");
		String email = recipients.getProperty(key);
		if (email != null) {
			response.append("<EV_TARGET_EMAIL>").append(email).append("</EV_TARGET_EMAIL>");
		}
		String danfe = recipients.getProperty(key + ".danfe");
		if (danfe != null) {
			byte[] pdf = Files.readAllBytes(file.resolveSibling(danfe));
			response.append("<EV_DANFE_BINARY>").append(Base64.getEncoder().encodeToString(pdf))
					.append("</EV_DANFE_BINARY>");
		}
		response.append("</ns0:ZFNC_NFE0002.Response>");
		return new ByteArrayInputStream(response.toString().getBytes("UTF-8"));
	}
}
