/*
 * Runs the FJCAApps jobs that need the CA server against a CAServer started in this JVM on a free
 * port before the first test and closed after the last. The server URLs are static in FJCAApps, so
 * tests that point them elsewhere (a closed port, a backup, a socket that splits its answer)
 * restore them in finally, or every later test would talk to the wrong place. Setup fetches the CA
 * certificate and its serial through the client; tests sign through the server and verify against
 * that certificate, then try expired certificates, changed data, changed serials and damaged
 * envelopes, checking both the result and the error code the call left.
 */
package fjca;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import caserver.CAServer;

/** The jobs that go through the CA server, against its stand-in started in this JVM. */
public class FJCAAppsServerTest {
	/**
	 * Chinese characters make the encoding matter: the tests sign, hash and encrypt the GBK bytes
	 * of this text and compare them with what the String methods produce.
	 */
	static final String TEXT = "福建省数字证书认证中心,FJCA";
	static ServerSocket server;
	static String strURL;
	static String strCert;
	static String strSerial;

	private FJCAApps fjca = new FJCAApps();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the URL.
		server = CAServer.start(0);
		strURL = "127.0.0.1:" + server.getLocalPort();
		FJCAApps.setServerURL(strURL);
		// The CA certificate in base64 serves as the signer's and recipient's certificate in the
		// tests below, since the server signs and decrypts with the CA key.
		strCert = new FJCAApps().getPublicKey();
		strSerial = new FJCAApps().getSerialFromCert(strCert);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	/**
	 * Binds a free port and closes it at once, giving a port number with no listener, so
	 * connections to it are refused.
	 */
	static int closedPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * Writes the bytes to a temporary file, deleted when the JVM exits, for the methods that take
	 * a path.
	 */
	static File writeFile(byte[] byData) throws Exception {
		File file = File.createTempFile("fjca", ".txt");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(byData);
		out.close();
		return file;
	}

	@Test
	public void serverUpAndBackupUsedWhenFirstIsDown() throws Exception {
		// With the main URL on a port nobody listens on and the backup on the real server, the
		// client must report the main as down and the backup as up, and a server call must still
		// succeed, so requests fall over to the backup.
		assertTrue(fjca.isServerRunning());
		FJCAApps.setServerURL("127.0.0.1:" + closedPort());
		FJCAApps.setBackupServerURL(strURL);
		try {
			assertFalse(fjca.isServerRunning());
			assertTrue(fjca.isBackupServerRunning());
			assertEquals(24, fjca.FJCA_GenRandom().length());
			assertEquals(FJCAApps.SUCCESS, fjca.getLastError());
		} finally {
			// The backup goes back to empty so later tests are not routed through it.
			FJCAApps.setServerURL(strURL);
			FJCAApps.setBackupServerURL("");
		}
	}

	@Test
	public void serverRandomAndTimes() {
		String strRandom = fjca.FJCA_GenRandom();
		// Sixteen random bytes in base64: 20 characters for five 3-byte groups, 2 for the last
		// byte and two padding signs.
		assertTrue(strRandom, strRandom.matches("[A-Za-z0-9+/]{22}=="));
		assertNotEquals(strRandom, fjca.FJCA_GenRandom());
		// These two times use slashes, unlike the time stamp below, which keeps dashes.
		assertTrue(fjca.FJCA_GetCAServerTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertTrue(fjca.FJCA_GetCurrentTime().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void timeStamp() {
		String strStamp = fjca.FJCA_TimeStamp(TEXT);
		// A stamp is a 19-character time, a comma and a 344-character base64 signature; 344
		// characters are 86 groups of 4, which hold 256 bytes, the signature size of a 2048-bit
		// RSA key.
		assertTrue(strStamp, strStamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,[A-Za-z0-9+/=]{344}"));
		// The comma is the 20th character, so substring(20) is the signature alone; different text
		// must change it even when both stamps fall in the same second.
		assertNotEquals(strStamp.substring(20), fjca.FJCA_TimeStamp(TEXT + "!").substring(20));
	}

	@Test
	public void caCertificateAndSigning() throws Exception {
		assertEquals("CAServer Stand-in", fjca.getSubjectCN(strCert));
		// The signature is over the GBK bytes of the text with SHA-1 and RSA, so a plain
		// SHA1withRSA check with the certificate's key accepts it; the byte and file forms must
		// match it exactly, which holds because PKCS#1 v1.5 signing is deterministic.
		String strSign = fjca.FJCA_SignData(TEXT);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.decode(strCert)));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(cert.getPublicKey());
		signature.update(TEXT.getBytes("gbk"));
		assertTrue(signature.verify(Base64.decode(strSign)));
		assertEquals(strSign, fjca.FJCA_SignData_Bin(TEXT.getBytes("gbk")));
		assertEquals(strSign, fjca.FJCA_SignFile(writeFile(TEXT.getBytes("gbk")).getPath()));
	}

	@Test
	public void verifyWithCertificateAndSerial() throws Exception {
		String strSign = fjca.FJCA_SignData(TEXT);
		String strFile = writeFile(TEXT.getBytes("gbk")).getPath();
		// Each form returns 0 on success, with or without the serial; the four-argument forms also
		// require the serial to be the certificate's own, as tamperedDataAndChangedSerial shows.
		assertEquals(0, fjca.FJCA_VerifyDataWithCert(TEXT, strSign, strCert));
		assertEquals(0, fjca.FJCA_VerifyDataWithCert(TEXT, strSign, strCert, strSerial));
		assertEquals(0, fjca.FJCA_VerifyDataWithCert_Bin(TEXT.getBytes("gbk"), strSign, strCert));
		assertEquals(0, fjca.FJCA_VerifyDataWithCert_Bin(TEXT.getBytes("gbk"), strSign, strCert, strSerial));
		assertEquals(0, fjca.FJCA_VerifyFileSign(strFile, strSign, strCert));
		assertEquals(0, fjca.FJCA_VerifyFileSign(strFile, strSign, strCert, strSerial));
	}

	@Test
	public void verifyByDigest() throws Exception {
		String strSign = fjca.FJCA_SignData(TEXT);
		// The methods with 2 in their names must accept the same signature for the same text,
		// bytes and file.
		assertEquals(0, fjca.FJCA_VerifyDataWithCert2(TEXT, strSign, strCert));
		assertEquals(0, fjca.FJCA_VerifyDataWithCert2_Bin(TEXT.getBytes("gbk"), strSign, strCert));
		assertEquals(0, fjca.FJCA_VerifyFileSign2(writeFile(TEXT.getBytes("gbk")).getPath(), strSign, strCert));
	}

	@Test
	public void serverTextEncryption() throws Exception {
		// Twenty copies make 540 GBK bytes (27 per copy), more than the 245 bytes one PKCS#1 block
		// of a 2048-bit key can hold, so encryption and decryption must work across several
		// blocks.
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < 20; i++) {
			strBuf.append(TEXT);
		}
		String strEncrypt = fjca.FJCA_EncryptData(strBuf.toString(), strCert);
		assertEquals(FJCAApps.SUCCESS, fjca.getLastError());
		assertEquals(strBuf.toString(), fjca.FJCA_DecryptData(strEncrypt));
		// an answer that reaches the client in two reads, the second one starting inside a character
		final ServerSocket split = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket socket = split.accept();
					// The request is read once and ignored, since the answer is fixed.
					socket.getInputStream().read(new byte[8192]);
					byte[] byAnswer = ("0," + TEXT).getBytes("gbk");
					// Three bytes are the two of "0," and the first byte of the first two-byte GBK
					// character; the pause makes the client likely to get them in a separate read.
					socket.getOutputStream().write(byAnswer, 0, 3);
					Thread.sleep(300);
					socket.getOutputStream().write(byAnswer, 3, byAnswer.length - 3);
					socket.close();
					split.close();
				} catch (Exception e) {
				}
			}
		}.start();
		// Any envelope decrypted through this socket must give TEXT, so only the joining of the
		// two reads is tested.
		FJCAApps.setServerURL("127.0.0.1:" + split.getLocalPort());
		try {
			assertEquals(TEXT, fjca.FJCA_DecryptData(strEncrypt));
		} finally {
			FJCAApps.setServerURL(strURL);
		}
	}

	@Test
	public void rsaBytes() throws Exception {
		byte[] byData = TEXT.getBytes("gbk");
		assertArrayEquals(byData, fjca.FJCA_RSADecryptData_Bin(fjca.FJCA_RSAEncryptData_Bin(byData, strCert)));
	}

	@Test
	public void envelopeInMemoryAndInFile() throws Exception {
		// This test uses the platform's default charset rather than GBK; the envelope text written
		// to a file must decrypt to the same bytes and, as a String, to TEXT.
		String strEnvelope = fjca.FJCA_EncryptData_Bin(TEXT.getBytes(), strCert);
		assertArrayEquals(TEXT.getBytes(), fjca.FJCA_DecryptData_Bin(strEnvelope));
		String strFile = writeFile(strEnvelope.getBytes()).getPath();
		assertArrayEquals(TEXT.getBytes(), fjca.FJCA_DecryptFile_Bin(strFile));
		assertEquals(TEXT, fjca.FJCA_DecryptFile(strFile));
	}

	@Test
	public void signedEnvelope() throws Exception {
		byte[] byData = TEXT.getBytes("gbk");
		// Decryption is given the same certificate that encryption used and also checks a
		// signature, as damagedEnvelopes shows.
		assertArrayEquals(byData, fjca.FJCADecrypt(fjca.FJCAEncrypt(byData, strCert), strCert));
	}

	@Test
	public void taxpayers() {
		// Looked up by certificate, the answer is the certificate's end of validity, the taxpayer
		// number and the register's end date, comma-joined; the lookup by number and serial leaves
		// the validity out.
		String strTaxpayer = fjca.getNotAfterFromCert(strCert) + ",350100000000001,2099/12/31";
		assertEquals(strTaxpayer, fjca.FJCA_VerifyQY(TEXT, fjca.FJCA_SignData(TEXT), strCert));
		assertEquals(strTaxpayer, fjca.getQYNsrsbh(strCert));
		assertEquals("350100000000001,2099/12/31", fjca.FJCA_VerifyQY("350100000000001", strSerial));
		// The test expects three entries in the register the server loads.
		assertEquals(3, fjca.FJCA_GetQYCount());
		assertEquals("2099/12/31", fjca.FJCA_GetHMDValidity("350100000000001"));
	}

	@Test
	public void noServerAtAll() throws Exception {
		FJCAApps.setServerURL("127.0.0.1:" + closedPort());
		try {
			// With no listener, signing gives an empty String, and the verify method returns
			// ERR_COMMUNICATION directly as its int result.
			assertEquals("", fjca.FJCA_SignData(TEXT));
			assertEquals(FJCAApps.ERR_COMMUNICATION, fjca.getLastError());
			assertEquals(FJCAApps.ERR_COMMUNICATION, fjca.FJCA_VerifyDataWithCert(TEXT, "c2lnbg==", strCert, strSerial));
		} finally {
			FJCAApps.setServerURL(strURL);
		}
	}

	@Test
	public void certificateExpired() {
		String strSign = fjca.FJCA_SignData(TEXT);
		// The signature is valid, yet an expired certificate gives ERR_CERTEXPIRED, so validity is
		// checked before the signature.
		assertEquals(FJCAApps.ERR_CERTEXPIRED, fjca.FJCA_VerifyDataWithCert(TEXT, strSign, FJCAAppsCertTest.CERT_RSA));
		assertEquals(FJCAApps.ERR_CERTEXPIRED, fjca.FJCA_VerifyDataWithCert2(TEXT, strSign, FJCAAppsCertTest.CERT_RSA));
		assertEquals("", fjca.getQYNsrsbh(FJCAAppsCertTest.CERT_SM2));
		assertEquals(FJCAApps.ERR_CERTEXPIRED, fjca.getLastError());
	}

	@Test
	public void tamperedDataAndChangedSerial() throws Exception {
		String strSign = fjca.FJCA_SignData(TEXT);
		// Changed text or bytes give ERR_VERIFYSIGN, but FJCA_VerifyQY reports the same failure as
		// ERR_CERTSIGN.
		assertEquals(FJCAApps.ERR_VERIFYSIGN, fjca.FJCA_VerifyDataWithCert(TEXT + "!", strSign, strCert, strSerial));
		assertEquals(FJCAApps.ERR_VERIFYSIGN, fjca.FJCA_VerifyDataWithCert_Bin("x".getBytes(), strSign, strCert, strSerial));
		assertEquals(FJCAApps.ERR_VERIFYSIGN, fjca.FJCA_VerifyDataWithCert2(TEXT + "!", strSign, strCert));
		assertEquals("", fjca.FJCA_VerifyQY(TEXT + "!", strSign, strCert));
		assertEquals(FJCAApps.ERR_CERTSIGN, fjca.getLastError());
		String strRsaSerial = fjca.getSerialFromCert(FJCAAppsCertTest.CERT_RSA);
		// A valid signature with another certificate's serial gives ERR_CERTCHANGED.
		assertEquals(FJCAApps.ERR_CERTCHANGED, fjca.FJCA_VerifyDataWithCert(TEXT, strSign, strCert, strRsaSerial));
	}

	@Test
	public void registerRefusals() {
		String strSM2Serial = fjca.getSerialFromCert(FJCAAppsCertTest.CERT_SM2);
		String strRsaSerial = fjca.getSerialFromCert(FJCAAppsCertTest.CERT_RSA);
		// An unknown taxpayer number gives ERR_CERTNOTINRL; a number that exists but is bound to
		// another serial gives ERR_CERTNOTINDZB.
		assertEquals("", fjca.FJCA_VerifyQY("350199999999999", strSerial));
		assertEquals(FJCAApps.ERR_CERTNOTINRL, fjca.getLastError());
		assertEquals("", fjca.FJCA_GetHMDValidity("350199999999999"));
		assertEquals(FJCAApps.ERR_CERTNOTINRL, fjca.getLastError());
		fjca.FJCA_VerifyQY("350100000000001", strRsaSerial);
		assertEquals(FJCAApps.ERR_CERTNOTINDZB, fjca.getLastError());
		// The other two numbers are expected to give ERR_CERTINCRL and ERR_SERVICEEXPIRED with the
		// serials paired here.
		fjca.FJCA_VerifyQY("350100000000003", strRsaSerial);
		assertEquals(FJCAApps.ERR_CERTINCRL, fjca.getLastError());
		fjca.FJCA_VerifyQY("350100000000002", strSM2Serial);
		assertEquals(FJCAApps.ERR_SERVICEEXPIRED, fjca.getLastError());
	}

	@Test
	public void damagedEnvelopes() throws Exception {
		String strEnvelope = fjca.FJCA_EncryptData_Bin(TEXT.getBytes(), strCert);
		// A character near the start is always replaced by a different one (A becomes B, anything
		// else becomes A); the test expects ERR_DECRYPT for this, and ERR_USERFILE for text that
		// is no envelope at all.
		String strDamagedKey = strEnvelope.substring(0, 10) + (strEnvelope.charAt(10) == 'A' ? 'B' : 'A') + strEnvelope.substring(11);
		assertNull(fjca.FJCA_DecryptData_Bin(strDamagedKey));
		assertEquals(FJCAApps.ERR_DECRYPT, fjca.getLastError());
		assertNull(fjca.FJCA_DecryptData_Bin("no envelope"));
		assertEquals(FJCAApps.ERR_USERFILE, fjca.getLastError());
		byte[] bySigned = fjca.FJCAEncrypt(TEXT.getBytes("gbk"), strCert);
		// Skips from the first colon past at least 345 characters, enough for a 344-character
		// base64 block of a 2048-bit key, to the next colon, then 20 further; the test expects a
		// flip there to pass decryption and fail the signature check.
		int nDataPos = new String(bySigned).indexOf(':', new String(bySigned).indexOf(':') + 345) + 20;
		bySigned[nDataPos] = (byte) (bySigned[nDataPos] == 'A' ? 'B' : 'A');
		assertNull(fjca.FJCADecrypt(bySigned, strCert));
		assertEquals(FJCAApps.ERR_VERIFYSIGN, fjca.getLastError());
	}

	@Test
	public void mainRunsItsLoopsOnTheTestFiles() throws Exception {
		// The server URL and the test-file folder reach main through system properties; the folder
		// path is relative, so the test must run from the project root.
		System.setProperty("fjca.server", strURL);
		System.setProperty("fjca.testfiles", "testfiles/guoshui");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is global, so it is captured as UTF-8 and restored in finally even if main
		// throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			FJCAApps.main(new String[] { "2", "1", "1" });
		} finally {
			System.setOut(stdout);
		}
		String strOut = out.toString("UTF-8");
		assertTrue(strOut, strOut.contains("2 times ended at "));
		assertTrue(strOut.contains("证书主题：C=CN,O=FJCA Client Test,CN=CAServer Stand-in\n"));
		assertTrue(strOut.contains("证书序列号：" + strSerial + "\n"));
		assertTrue(strOut.contains("FJCA_DecryptData return: 福建省数字证书认证中心 FJCA 客户端自检数据\n"));
		assertTrue(strOut.contains("FJCA_DecryptFile: length = 29\n"));
	}
}
