/*
 * Runs the B2B_CreateMailPackage_test mapping through MappingRuntime.main and checks both the mail
 * package it writes and the mail it sends. Each run writes a recipients properties file for the
 * lookup in backend.ZFNC_NFE0002 and parses the output file, while GreenMail catches what is sent
 * over SMTP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

public class CreateMailPackageTest
{
	/**
	 * Written as a key in the recipients file and expected in the attachment names, so SAMPLE has
	 * to yield it.
	 */
	private static final String KEY = "35261282922212000190550010000012341000012345";
	private static final String SAMPLE = "stubs/nfe-sample.xml";

	@Rule
	public final GreenMailRule greenMail = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void pointAtLocalSmtp() {
		// The port is chosen when the rule starts, so it is read here rather than fixed.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	// runs the mapping on an NF-e through the runtime stand-in, with these recipients; the output is the mail package
	private Element mailPackage(String recipients, String nfe) throws Exception {
		// TemporaryFolder.newFile fails when the file already exists, so mailPackage can run only
		// once per test.
		File file = folder.newFile("recipients.properties");
		// ISO-8859-1 matches how Properties.load reads a byte stream.
		Files.write(file.toPath(), recipients.getBytes("ISO-8859-1"));
		// ZFNC_NFE0002 resolves a DANFE file name against this file's folder, which is the
		// temporary folder root.
		System.setProperty("nfe.recipients", file.getPath());
		File out = folder.newFile("out");
		MappingRuntime.main(new String[] { "B2B_CreateMailPackage_test", "BS_SENDER", nfe, out.getPath() });
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out).getDocumentElement();
	}

	private static String text(Element mail, String name) {
		// A missing tag throws NullPointerException here instead of failing an assertion.
		return mail.getElementsByTagName(name).item(0).getTextContent();
	}

	@Test
	public void knownKeyGivesRecipientWithXmlAndDanfeAttached() throws Exception {
		byte[] pdf = "%PDF-1.4 DANFE de teste".getBytes("US-ASCII");
		Files.write(folder.getRoot().toPath().resolve("danfe.pdf"), pdf);
		// an NF-e whose "ç" spans the first 4096 bytes that are read and the next ones
		String sample = new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");
		// For example, if the first line is ASCII, the loop pads to 4095 characters, so the two
		// UTF-8 bytes of "ç" land at byte offsets 4095 and 4096, across the 4096-byte boundary.
		// The first line itself is left as it is.
		int start = sample.indexOf('\n') + 1;
		StringBuilder nfe = new StringBuilder(sample.substring(0, start)).append("<!-- ");
		while (nfe.length() < 4095) {
			nfe.append('x');
		}
		nfe.append("\u00e7\u00e3o -->\n").append(sample.substring(start));
		File accented = folder.newFile("nfe.xml");
		Files.write(accented.toPath(), nfe.toString().getBytes("UTF-8"));
		Element mail = mailPackage(KEY + "=cliente@recipient.example\n" + KEY + ".danfe=danfe.pdf\n", accented.getPath());

		assertEquals("ns1:Mail", mail.getTagName());
		assertEquals("NFe Exemplo", text(mail, "Subject"));
		assertEquals("nfeletronica@sender.example", text(mail, "From"));
		assertEquals("cliente@recipient.example", text(mail, "To"));
		assertEquals("multipart/mixed;boundary=--AaZz;filename=untitled.txt", text(mail, "Content_Type"));
		String content = text(mail, "Content");
		// The expected base64 comes from the bytes written to disk, so the check fails if the
		// split character is altered on the way.
		String xml = Base64.getEncoder().encodeToString(Files.readAllBytes(accented.toPath()));
		assertTrue(content.contains("filename=" + KEY + ".xml\n\n" + xml));
		assertTrue(content.contains("filename=" + KEY + ".pdf\n\n" + Base64.getEncoder().encodeToString(pdf)));
	}

	@Test
	public void unknownKeyGivesFallbackValuesAndNoDanfe() throws Exception {
		// An empty recipients file makes the lookup answer with neither an e-mail nor a DANFE, so
		// the mapping falls back to the values asserted below.
		Element mail = mailPackage("", SAMPLE);

		assertEquals("123@123.com", text(mail, "To"));
		assertEquals("321@3231.com", text(mail, "From"));
		assertEquals("teste mapping", text(mail, "Subject"));
		assertTrue(text(mail, "Content").contains("filename=" + KEY + ".xml"));
		assertFalse(text(mail, "Content").contains(".pdf"));
	}

	@Test
	public void sendMailDeliversNfeXmlToTheLookedUpRecipient() throws Exception {
		// Only the mail sent over SMTP is checked here, and the returned package is not used.
		mailPackage(KEY + "=cliente@recipient.example\n", SAMPLE);
		String nfe = new String(Files.readAllBytes(Paths.get(SAMPLE)), "UTF-8");

		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("[cliente@recipient.example]", Arrays.toString(received[0].getAllRecipients()));
		assertEquals("Envio do XML da NF-e " + KEY, received[0].getSubject());
		MimeBodyPart xml = (MimeBodyPart) ((MimeMultipart) received[0].getContent()).getBodyPart(0);
		assertEquals("NFeExemplo.xml", xml.getFileName());
		assertEquals(nfe, ((String) xml.getContent()).replace("\r\n", "\n")); // SMTP sends lines as CRLF
	}
}
