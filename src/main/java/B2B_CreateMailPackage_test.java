/*
 * Turns an incoming XML message into a mail package document and also sends the same XML as a
 * separate mail. It reads the payload as UTF-8 and pulls the chNFe, tpAmb and nSeqEvento values
 * from it. An RFC lookup then supplies the recipient, the mail texts and an optional DANFE binary.
 * From these it builds a multipart MIME body by hand, with the XML in base64 and, when present, a
 * PDF attachment, and stores it with its headers as child elements of an ns1:Mail root. That root
 * is written to the output stream. Each step fills instance fields that the next step reads, so
 * the calls in execute must keep their order.
 */
import com.sap.aii.mapping.api.AbstractTrace;
import com.sap.aii.mapping.api.AbstractTransformation;
import com.sap.aii.mapping.api.InputAttachments;
import com.sap.aii.mapping.api.InputHeader;
import com.sap.aii.mapping.api.OutputAttachments;
import com.sap.aii.mapping.api.StreamTransformationException;
import com.sap.aii.mapping.api.TransformationInput;
import com.sap.aii.mapping.api.TransformationOutput;
import com.sap.aii.mapping.lookup.Channel;
import com.sap.aii.mapping.lookup.LookupService;
import com.sap.aii.mapping.lookup.RfcAccessor;
import com.sap.aii.mapping.lookup.XmlPayload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class B2B_CreateMailPackage_test extends AbstractTransformation
{

	private String inxml = new String();
	private Document mailPackage;
	private Element mailRoot;
	/**
	 * Channel name that is looked up together with businessSystem for the RFC call.
	 */
	private final String commChannel = "RECEIVER_RFC";
	/**
	 * Multipart boundary: each delimiter line in mailBody is "--" plus this value, which is what
	 * the boundary parameter in the Content_Type node declares.
	 */
	private final String mailBoundary = "--AaZz";
	private String idNFe;
	private String nSeqEvento;
	private String tpAmb;
	private String mailBody;
	private String mailText;
	private String mailTo;
	private String mailFrom;
	private String mailSubject;
	private String attachmentFilenameXML;
	private String attachmentFilenamePDF;
	/**
	 * Starts empty so that the length check in execute leaves out the PDF part when the lookup
	 * returns no DANFE.
	 */
	private String danfeBinary = "";
	/**
	 * Replaced in transform by the sender service of the message header.
	 */
	private String businessSystem = "0";
	/**
	 * Sent as IV_CNPJ in the RFC request.
	 */
	private String recvrService = "82922212000190";
	InputAttachments inputAttachments = null;
	OutputAttachments outputAttachments = null;
	/**
	 * Platform line separator, used between MIME header lines and before the blank line that ends
	 * each part's headers.
	 */
	private String newLine = System.getProperty("line.separator");
	private AbstractTrace trace;

	public void transform(TransformationInput tf_in, TransformationOutput tf_out) throws StreamTransformationException

	{

		// Captured first because every later step, execute included, logs through this field.
		this.trace = getTrace();

		try {
			InputHeader messageHeader = tf_in.getInputHeader();
			// The sender service names the business system for the RFC channel lookup; any failure
			// here falls back to a fixed placeholder.
			businessSystem = messageHeader.getSenderService();
		} catch (Exception e) {
			businessSystem = "RECEIVER_NOT_FOUND";
		}

		execute(tf_in.getInputPayload().getInputStream(), tf_out.getOutputPayload().getOutputStream());

	}

	/**
	 * Relies on trace, which only transform sets, so transform must run first on an instance
	 * before execute can be called.
	 */
	public void execute(InputStream in, OutputStream out)

	{

		try {
			StringBuffer strbuffer = new StringBuffer();
			InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			char[] b = new char[4096];
			// Reads in 4096-char chunks until -1; if reading fails, inxml keeps its earlier value
			// (empty on a new instance) and the parse that follows only logs an error.
			for (int n; (n = reader.read(b)) != -1;) {
				strbuffer.append(b, 0, n);
			}
			inxml = strbuffer.toString();

			trace.addWarning(inxml);
		} catch (Exception e) {
			trace.addWarning(e.getMessage());
		}

		trace.addWarning("1");

		// call to get data we need from inxml
		GetStringFromStream();
		trace.addWarning("2");

		// call RFC to get the mail recipient and DANFE data
		CustomRFCLookup();

		// Only creates the empty mail package and its root, which CreateNode needs before any node
		// is added.
		ParseDocument();

		attachmentFilenameXML = idNFe + ".xml";
		attachmentFilenamePDF = idNFe + ".pdf";

		// create the MIME mail package body
		mailBody = newLine + "--" + mailBoundary + newLine + CreateBodyText() + newLine + newLine + "--"
				+ mailBoundary + newLine + CreateBodyAttachmentXML();

		// The PDF part is added only for a DANFE value longer than 10 characters, so the empty
		// default or a short value such as "0" is skipped.
		if (danfeBinary.length() > 10) {
			mailBody += newLine + "--" + mailBoundary + newLine + CreateBodyAttachmentPDF() + newLine;
		}

		// create mail package nodes
		CreateNode("Subject", mailSubject);
		CreateNode("From", mailFrom);
		CreateNode("To", mailTo);
		CreateNode("Content_Type", "multipart/mixed;boundary=" + mailBoundary + ";filename=untitled.txt");
		CreateNode("Content", mailBody);

		trace.addWarning("mailBody para o e-mail: " + mailBody);

		// the output payload is the mail package alone: the MIME mail that SendMail sends goes to the trace
		ByteArrayOutputStream mimeMail = new ByteArrayOutputStream();
		// Receives the raw payload, not the built mailBody; the MIME text it writes ends up only
		// in the debug trace.
		SendMail(inxml, mimeMail);
		trace.addDebugMessage("SendMail: " + mimeMail.toString());

		// write the finished mail package
		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			trace.addWarning("linha 192 ");
			// Serialises the mail package into the output payload; a failure here is only traced.
			transformer.transform(new DOMSource(mailPackage), new StreamResult(out));
			trace.addWarning("linha 193 ");
		} catch (Exception e) {
			trace.addWarning("mailPackage.tostring : " + mailPackage.toString());
		}

	}

	/**
	 * Builds a JavaMail message that holds the raw XML and a fixed notice text, writes it in MIME
	 * form to outmail, and then sends it over SMTP. Host and port come from system properties when
	 * they are set, with a 10000 ms connection timeout.
	 */
	private void SendMail(String inxml, OutputStream outmail) {

		try {
			// Define configuração do servidor SMTP
			Properties props = new Properties();
			props.put("mail.transport.protocol", "smtp");
			props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "192.168.10.76"));
			props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
			props.put("mail.smtp.connectiontimeout", "10000");

			String msgSubject = "Envio do XML da NF-e " + idNFe;

			// Autenticação
			String EmailUser = "";
			String EmailPassword = "";

			Session session = Session.getInstance(props, new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication("", "");
				}
			});

			trace.addWarning("envio emails2 ");
			session.setDebug(true);

			/**
			 * CORPO DO EMAIL
			 */
			InternetAddress fromAddress;
			fromAddress = new InternetAddress("nfeletronica@sender.example", "NFe Exemplo");
			// Cria uma instância do Objeto que irá transportar o texto do email
			String email = "Este \u00e9 um e-mail autom\u00e1tico do sistema. Favor n\u00e3o respond\u00ea-lo.\n";

			email += "Em anexo voc\u00ea est\u00e1 recebendo o arquivo XML da Nota Fiscal Eletr\u00f4nica (NF-e).\n";

			email += "Este arquivo deve ser armazenado pelo prazo estabelecido na legisla\u00e7\u00e3o tribut\u00e1ria vigente.\n";

			email += "Para verifica\u00e7\u00f5es de autenticidade, acessar o site nacional da NF-e, informando"
					+ "a chave: ";

			// The notice text travels as its own text/plain UTF-8 part through a
			// ByteArrayDataSource.
			DataSource ds = new ByteArrayDataSource(email, "text/plain; charset=UTF-8");
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setDataHandler(new DataHandler(ds));

			MimeBodyPart xmlPart = new MimeBodyPart();
			xmlPart.setText(email, "UTF-8");
			xmlPart.setDisposition(Part.ATTACHMENT);

			xmlPart.setFileName("NFeExemplo.xml");

			xmlPart.setHeader("Content-Transfer-Encoding", "base64");
			xmlPart.setHeader("Content-type", "application/xml; charset=utf-8");

			// This last setText replaces the earlier one, so the attachment carries the incoming
			// payload rather than the notice text.
			xmlPart.setText(inxml);

			// Cria uma instância de Multipart
			MimeMultipart mp = new MimeMultipart("mixed");
			// Associa o XML ao Multipart
			mp.addBodyPart(xmlPart);
			// Associa o texto ao Multipart
			mp.addBodyPart(textPart);

			// Cria uma instância da MimeMessage, passando a sessão que abrimos
			// Declara
			// o quem está enviando o email
			Message msg = new MimeMessage(session);
			msg.setFrom(fromAddress);

			// Declara para quem este email será enviado: o destinatário da consulta RFC
			if (null == mailTo) {
				trace.addWarning("SendMail: destinat\u00e1rio n\u00e3o encontrado, e-mail n\u00e3o enviado.");
				return;
			}
			// For example, two addresses separated by a semicolon and a space become two entries
			// once trimmed.
			String[] recipientList = mailTo.split(";"); // pode incluir
																// vários
																// endereços
																// separados
																// por ;

			InternetAddress[] recipientAddress = new InternetAddress[recipientList.length];
			int counter = 0;
			for (String recipient : recipientList) {
				recipientAddress[counter] = new InternetAddress(recipient.trim());
				counter++;
			}
			msg.setRecipients(Message.RecipientType.TO, recipientAddress);

			// Coloca o assunto do Email
			msg.setSubject(msgSubject);

			// Dentro do corpo do email, associa o Multipart
			msg.setContent(mp);
			// Updates the message headers before writeTo, so the copy placed in the trace matches
			// what is sent.
			msg.saveChanges();

			// Written before connecting, so the trace copy exists even when the SMTP connection
			// fails.
			msg.writeTo(outmail);

			// Cria um "transporte" usando javamail Transport
			trace.addWarning("envio emails 4");
			Transport transport = session.getTransport("smtp");
			transport.connect();
			transport.sendMessage(msg, msg.getAllRecipients());
			trace.addWarning("envio emails 5");

		} catch (MessagingException e) {
			// Mail failures are caught here and reported, so they never stop execute from writing
			// the mail package.
			System.out.println(e.getMessage() + e.getStackTrace());
			trace.addWarning(e.getMessage() + e.getStackTrace());
		} catch (UnsupportedEncodingException e) {
			System.out.println(e.getMessage());
			trace.addWarning(e.getMessage() + e.getStackTrace());
		} catch (IOException e) {
			e.printStackTrace();
		}

	} // SendMail

	/**
	 * Appends an element holding one text node under mailRoot. Because the value goes in as a text
	 * node, the serializer escapes characters such as < and &, so mailBody needs no manual
	 * escaping. Any exception, such as a null mailPackage after ParseDocument fails, is traced and
	 * the node is skipped.
	 */
	private void CreateNode(String nodeName, String nodeValue) {

		try {
			trace.addWarning("CreateNode : " + nodeName + " " + nodeValue);
			Element node = mailPackage.createElement(nodeName);
			trace.addWarning("219 : " + nodeName + " " + nodeValue);
			mailRoot.appendChild(node);
			trace.addWarning("221 : " + nodeName + " " + nodeValue);
			Text nodeContent = mailPackage.createTextNode(nodeValue);
			trace.addWarning("223 : " + nodeName + " " + nodeValue);
			node.appendChild(nodeContent);
			trace.addWarning("225 : " + nodeName + " " + nodeValue);
		} catch (Exception e) {
			trace.addWarning(
					"ERRO 229 mailPackage : " + nodeName + " " + nodeValue + " " + e.getMessage());
		}
	}

	/**
	 * Creates a fresh empty document whose ns1:Mail root declares its namespace through a plain
	 * xmlns:ns1 attribute; the prefix is simply part of the element name.
	 */
	private void ParseDocument() {
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			mailPackage = docBuilder.newDocument();

			mailRoot = mailPackage.createElement("ns1:Mail");
			mailRoot.setAttribute("xmlns:ns1", "http://sap.com/xi/XI/Mail/30");
			mailPackage.appendChild(mailRoot);
		} catch (Exception e) {
			trace.addWarning("ParseDocument mailPackage" + e.getMessage());
		}
	}

	/**
	 * Parses inxml with DOCTYPE declarations disallowed, then takes the first text child of the
	 * first chNFe, tpAmb and nSeqEvento elements.
	 */
	private void GetStringFromStream() {
		// read the needed tags from the incoming document
		Document doc = null;

		// convert incoming xml string to a DOM document
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(new InputSource(new StringReader(inxml)));
		} catch (Exception e) {
			trace.addWarning("2 - GetStringFromStream: Error on parsing document: " + e.getMessage());
			trace.addDebugMessage("3 - GetStringFromStream: message DUMP: " + inxml);
		}

		if (doc != null) {
			try {
				// calculate idNFe
				idNFe = doc.getElementsByTagName("chNFe").item(0).getFirstChild().getNodeValue();
				tpAmb = doc.getElementsByTagName("tpAmb").item(0).getFirstChild().getNodeValue();
			} catch (Exception e) {
				trace.addWarning("GetStringFromStream: Error on retrieving tags: " + e.getMessage());
			}
			try {
				nSeqEvento = doc.getElementsByTagName("nSeqEvento").item(0).getFirstChild().getNodeValue();
			} catch (Exception e) {
				trace.addInfo("GetStringFromStream: Tag '<nSeqEvento>' nao encontrada.\n" + e.getMessage());
				// nSeqEvento is optional; it defaults to "0" so the RFC request always carries a
				// value for it.
				nSeqEvento = new String("0");
			}
		}
	}

	/**
	 * Same chunked UTF-8 read as execute; on failure it returns the exception message instead of
	 * the content. Here it is used to dump the RFC response into the trace.
	 */
	static String convertStreamToString(InputStream is) {

		String output = "";
		try {
			StringBuffer strbuffer = new StringBuffer();
			InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
			char[] b = new char[4096];
			for (int n; (n = reader.read(b)) != -1;) {
				strbuffer.append(b, 0, n);
			}
			output = strbuffer.toString();

		} catch (Exception e) {
			output = e.getMessage();
		}
		return output;
	}

	private String CreateBodyText() {
		// create mail body before the XML attachment
		String contentType = "Content-Type: text/html; charset=utf-8";
		String contentDisposition = "Content-Disposition: inline";
		// The blank line separates the part headers from mailText, which is declared as inline
		// HTML.
		return contentType + newLine + contentDisposition + newLine + newLine + mailText;
	}

	private String CreateBodyAttachmentXML() {
		// create mail attachment with XML data
		trace.addWarning("CreateBodyAttachmentXML");
		// Base64 of the UTF-8 bytes of the payload, as one unbroken line, since this encodeBase64
		// overload does not split it into chunks.
		byte[] encodedBytes = org.apache.commons.codec.binary.Base64.encodeBase64(inxml.getBytes(StandardCharsets.UTF_8));
		String encodedXML = new String(encodedBytes);

		String contentType = "Content-Type: application/text; name=" + attachmentFilenameXML;
		String contentTransferEncoding = "Content-Transfer-Encoding: base64";
		String contentDisposition = "Content-Disposition: attachment; filename=" + attachmentFilenameXML;

		trace.addWarning("CreateBodyAttachmentXML 2" + contentType + newLine + contentTransferEncoding + newLine
				+ contentDisposition + newLine + newLine + encodedXML);

		return contentType + newLine + contentTransferEncoding + newLine + contentDisposition + newLine + newLine
				+ encodedXML;

	}

	private String CreateBodyAttachmentPDF() {

		trace.addWarning(" CreateBodyAttachmentPDF");
		// create mail attachment with PDF data
		String contentTypePDF = "Content-Type: application/pdf; name=" + attachmentFilenamePDF;
		String contentTransferEncoding = "Content-Transfer-Encoding: base64";
		String contentDispositionPDF = "Content-Disposition: attachment; filename=" + attachmentFilenamePDF;

		// danfeBinary is appended unchanged, so the base64 header holds only if the lookup returns
		// base64 text.
		return contentTypePDF + newLine + contentTransferEncoding + newLine + contentDispositionPDF + newLine
				+ newLine + danfeBinary;

	}

	/**
	 * Replaces the five XML special characters so lookup values cannot break the request markup,
	 * e.g. A&B becomes A&amp;B; null returns null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the request with escaped key, sequence and CNPJ values, resolves the channel from
	 * businessSystem and commChannel, and calls the RFC. It then parses the response for
	 * EV_TARGET_EMAIL and EV_DANFE_BINARY. Any failure from the channel lookup through parsing
	 * lands in the outer catch and leaves the mail fields as they were.
	 */
	private void CustomRFCLookup()

	{

		// initialize the RFC request import parameters
		String req = new StringBuilder(
				"<ns0:ZFNC_NFE0002 xmlns:ns0='urn:sap-com:document:sap:rfc:functions'><IV_CHNFE>")
						.append(escapeXml(idNFe)).append("</IV_CHNFE>").append("<IV_NSEQEVENTO>")
						.append(escapeXml(nSeqEvento))
						.append("</IV_NSEQEVENTO>").append("<IV_CNPJ>").append(escapeXml(recvrService))
						.append("</IV_CNPJ>")
						.append("</ns0:ZFNC_NFE0002>")
						.toString();
		trace.addWarning(req);

		// call the RFC using the custom definition
		try {
			Channel rfcChannel = LookupService.getChannel(businessSystem, commChannel);
			RfcAccessor rfcCaller = LookupService.getRfcAccessor(rfcChannel);
			trace.addDebugMessage("CustomRFCLookup: BS and Channel parameters: " + businessSystem + ", " + commChannel);

			InputStream inputRFC = new ByteArrayInputStream(req.getBytes("UTF-8"));

			XmlPayload request = LookupService.getXmlPayload(inputRFC);

			XmlPayload response = rfcCaller.call(request);
			if (null == response) {
				trace.addWarning("CustomRFCLookup: Error on performing RFC lookup.");
			}
			inputRFC = response.getContent();

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			// parse the response document from DOM document
			Document doc = docBuilder.parse(inputRFC);

			try {
				// When the target element is missing, the catch below fills in fixed placeholder
				// values for all four mail fields.
				mailTo = doc.getElementsByTagName("EV_TARGET_EMAIL").item(0).getFirstChild().getNodeValue();
				// Sender, subject and text are fixed values; only the recipient comes from the
				// response.
				mailFrom = "nfeletronica@sender.example";
				mailSubject = "NFe Exemplo";
				mailText = "Em anexo o arquivo com o XML de sua NFe.";

				trace.addWarning("mailTo : " + mailTo);
				trace.addWarning("mailFrom : " + mailFrom);
				trace.addWarning("mailSubject : " + mailSubject);
				trace.addWarning("mailText : " + mailText);

			} catch (Exception e) {
				trace.addWarning("CustomRFCLookup: Incomplete data received from RFC lookup.\n" + "Review function call\n"
						+ "Exception: " + e.getMessage() + "\n" + "RFC Call response: "
						+ convertStreamToString(inputRFC));

				mailTo = "123@123.com";
				mailFrom = "321@3231.com";
				mailSubject = "teste mapping";
				mailText = "texto mapping";
			}
			try {
				// The DANFE is optional; when it is missing, danfeBinary keeps its value (empty on
				// a new instance) and the PDF part is left out.
				danfeBinary = doc.getElementsByTagName("EV_DANFE_BINARY").item(0).getFirstChild().getNodeValue();
			} catch (Exception e) {
				trace.addDebugMessage("CustomRFCLookup: Incomplete EV_DANFE_BINARY");
			}
		} catch (Exception e) {
			trace.addWarning("CustomRFCLookup: Generic exception on RFC call: " + e.getMessage());
		}
	}

}
