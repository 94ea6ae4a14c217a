import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.util.ServerSetupTest;

public class CreateMailPackageTest
{
	private static final String KEY = "35261282922212000190550010000012341000012345";
	private static final String SAMPLE = "stubs/nfe-sample.xml";

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void pointAtLocalSmtp() {
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	// runs the mapping on the sample NF-e through the runtime stand-in, with these recipients
	private Element mailPackage(String recipients) throws Exception {
		File file = folder.newFile("recipients.properties");
		Files.write(file.toPath(), recipients.getBytes("ISO-8859-1"));
		System.setProperty("nfe.recipients", file.getPath());
		File out = folder.newFile("out");
		MappingRuntime.main(new String[] { "B2B_CreateMailPackage_test", "BS_SENDER", SAMPLE, out.getPath() });

		// SendMail writes its MIME mail first, the mail package follows it
		String output = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		String xml = output.substring(output.lastIndexOf("<?xml"));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
				.getDocumentElement();
	}

	private static String text(Element mail, String name) {
		return mail.getElementsByTagName(name).item(0).getTextContent();
	}

	@Test
	public void knownKeyGivesRecipientWithXmlAndDanfeAttached() throws Exception {
		byte[] pdf = "%PDF-1.4 DANFE de teste".getBytes("US-ASCII");
		Files.write(folder.getRoot().toPath().resolve("danfe.pdf"), pdf);
		Element mail = mailPackage(KEY + "=cliente@recipient.example\n" + KEY + ".danfe=danfe.pdf\n");

		assertEquals("ns1:Mail", mail.getTagName());
		assertEquals("NFe Exemplo", text(mail, "Subject"));
		assertEquals("nfeletronica@sender.example", text(mail, "From"));
		assertEquals("cliente@recipient.example", text(mail, "To"));
		assertEquals("multipart/mixed;boundary=--AaZz;filename=untitled.txt", text(mail, "Content_Type"));
		String content = text(mail, "Content");
		String nfe = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(SAMPLE)));
		assertTrue(content.contains("filename=" + KEY + ".xml\n\n" + nfe));
		assertTrue(content.contains("filename=" + KEY + ".pdf\n\n" + Base64.getEncoder().encodeToString(pdf)));
	}

	@Test
	public void unknownKeyGivesFallbackValuesAndNoDanfe() throws Exception {
		Element mail = mailPackage("");

		assertEquals("123@123.com", text(mail, "To"));
		assertEquals("321@3231.com", text(mail, "From"));
		assertEquals("teste mapping", text(mail, "Subject"));
		assertTrue(text(mail, "Content").contains("filename=" + KEY + ".xml"));
		assertFalse(text(mail, "Content").contains(".pdf"));
	}

	@Test
	public void sendMailDeliversNfeXmlToEachRecipient() throws Exception {
		mailPackage("");
		String nfe = new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");

		for (String recipient : new String[] { "recipient1@mail.example", "recipient2@mail.example" }) {
			Managers managers = greenMail.getManagers();
			List<StoredMessage> inbox = managers.getImapHostManager()
					.getInbox(managers.getUserManager().getUserByEmail(recipient)).getMessages();
			assertEquals(1, inbox.size());
			MimeMessage received = inbox.get(0).getMimeMessage();
			assertEquals("Envio do XML da NF-e " + KEY, received.getSubject());
			MimeBodyPart xml = (MimeBodyPart) ((MimeMultipart) received.getContent()).getBodyPart(0);
			assertEquals("NFeExemplo.xml", xml.getFileName());
			assertEquals(nfe, ((String) xml.getContent()).replace("\r\n", "\n")); // SMTP sends lines as CRLF
		}
	}
}
