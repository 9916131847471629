/*
 * Stand-in for the FJCA CA server ("CAServer") that FJCAApps talks to, which can't be had here.
 * It speaks the client's text protocol on 127.0.0.1 (the request "<command>,<fields>,/,/" and the
 * answer "<code>,<payload>", both GBK) and does the real work: RSA signatures and encryption with
 * the CA key in stubs/ca.p12, checks of validity, issuer and serial, and the taxpayer register in
 * stubs/register.txt.
 * Start: java -cp <classes> caserver.CAServer <port>, from the project's root.
 */
package caserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

public class CAServer {
	static final String WSTAIL = ",/,/";
	static final char[] PASSWORD = "fjcaserver".toCharArray();
	// DER prefix of a DigestInfo holding a SHA-1 digest
	static final byte[] SHA1_DIGESTINFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
			0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	private PrivateKey caKey;
	private X509Certificate caCert;
	private Map<String, String[]> register = new LinkedHashMap<String, String[]>();
	private Set<String> revoked = new HashSet<String>();
	private SecureRandom random = new SecureRandom();

	public CAServer(String strDir) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(strDir + "ca.p12");
		keyStore.load(in, PASSWORD);
		in.close();
		caKey = (PrivateKey) keyStore.getKey("ca", PASSWORD);
		caCert = (X509Certificate) keyStore.getCertificate("ca");
		for (String strLine : Files.readAllLines(Paths.get(strDir + "register.txt"), StandardCharsets.UTF_8)) {
			String[] fields = strLine.trim().split(",");
			if (strLine.startsWith("#") || fields.length < 2) {
				continue;
			}
			if (fields[0].equals("REVOKED")) {
				revoked.add(fields[1].toUpperCase());
			} else {
				register.put(fields[0], fields);
			}
		}
	}

	/** Listens on 127.0.0.1:nPort (0 for a free port); closing the socket stops the server. */
	public static ServerSocket start(int nPort) throws Exception {
		final CAServer server = new CAServer("stubs/");
		final ServerSocket serverSocket = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				server.serve(serverSocket);
			}
		}.start();
		return serverSocket;
	}

	public static void main(String[] args) throws Exception {
		ServerSocket serverSocket = start(Integer.parseInt(args[0]));
		System.out.println("CAServer stand-in listening on 127.0.0.1:" + serverSocket.getLocalPort());
	}

	void serve(ServerSocket serverSocket) {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				try {
					socket.setSoTimeout(30000);
					InputStream in = socket.getInputStream();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] byBuf = new byte[8192];
					int nLen;
					while (!buf.toString("GBK").endsWith(WSTAIL) && (nLen = in.read(byBuf)) != -1) {
						buf.write(byBuf, 0, nLen);
					}
					String strRequest = buf.toString("GBK");
					String strAnswer = "2,";
					if (strRequest.endsWith(WSTAIL)) {
						strAnswer = answer(strRequest.substring(0, strRequest.length() - WSTAIL.length()));
					}
					socket.getOutputStream().write(strAnswer.getBytes("GBK"));
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				// a closed server socket ends the loop; a broken connection is dropped
			}
		}
	}

	/** The answer "<code>,<payload>" to one request "<command>,<fields>". */
	String answer(String strRequest) {
		int nPos = strRequest.indexOf(',');
		String strCmd = strRequest.substring(0, Math.max(nPos, 0));
		String strFields = strRequest.substring(nPos + 1);
		String[] fields;
		X509Certificate cert;
		String strCode;
		try {
			switch (Integer.parseInt(strCmd)) {
			case 0:
				fields = strFields.split(",", 2);
				String[] row = register.get(fields[0]);
				if (row == null) {
					return "6,";
				}
				return row[1].equalsIgnoreCase(fields[1]) ? standing(row) : "7,";
			case 1:
				return "0," + new String(crypt(Cipher.DECRYPT_MODE, caKey, decode(strFields)), "GBK");
			case 2:
				fields = strFields.split(",", 2);
				return "0," + encode(crypt(Cipher.ENCRYPT_MODE, getCert(fields[0]).getPublicKey(),
						fields[1].getBytes("GBK")));
			case 3:
				fields = strFields.split(",", 3);
				cert = getCert(fields[1]);
				strCode = check(cert);
				if (strCode != null) {
					return strCode;
				}
				if (!verify(cert.getPublicKey(), fields[0], sha1(fields[2].getBytes("GBK")))) {
					return "3,";
				}
				return bound(cert);
			case 4:
				byte[] byRandom = new byte[16];
				random.nextBytes(byRandom);
				return "0," + encode(byRandom);
			case 5:
				fields = strFields.split(",", 4);
				return verifyWithSerial(fields, fields[3].getBytes("GBK"));
			case 6:
				return "0," + encode(crypt(Cipher.DECRYPT_MODE, caKey, decode(strFields)));
			case 7:
				fields = strFields.split(",", 4);
				return verifyWithSerial(fields, decode(fields[3]));
			case 8:
			case 17:
				return "0," + now();
			case 9:
				try {
					byte[] byData = decode(strFields);
					if (byData.length == 0) {
						return "501,";
					}
					String strTime = now();
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					buf.write(strTime.getBytes("GBK"));
					buf.write(byData);
					return "0," + strTime + "," + sign(sha1(buf.toByteArray()));
				} catch (IllegalArgumentException e) {
					return "501,";
				}
			case 10:
				return "0," + register.size();
			case 11:
				byte[] byDigest = decode(strFields);
				return byDigest.length == 20 ? "0," + sign(byDigest) : "2,";
			case 12:
				fields = strFields.split(",", 3);
				cert = getCert(fields[1]);
				strCode = check(cert);
				if (strCode != null) {
					return strCode;
				}
				byDigest = decode(fields[2]);
				if (byDigest.length != 20) {
					return "2,";
				}
				return verify(cert.getPublicKey(), fields[0], byDigest) ? "0," : "4,";
			case 13:
				cert = getCert(strFields);
				strCode = check(cert);
				return strCode != null ? strCode : bound(cert);
			case 14:
				return "0," + encode(caCert.getEncoded());
			case 15:
				fields = strFields.split(",", 2);
				return "0," + encode(crypt(Cipher.ENCRYPT_MODE, getCert(fields[1]).getPublicKey(),
						decode(fields[0])));
			case 16:
				row = register.get(strFields);
				return row == null ? "6," : "0," + row[2];
			default:
				return "2,";
			}
		} catch (GeneralSecurityException e) {
			return "3,";
		} catch (Exception e) {
			return "2,";
		}
	}

	/** Command 5 and 7: the certificate passes, the serial is its own, the signature is over byData. */
	private String verifyWithSerial(String[] fields, byte[] byData) throws Exception {
		X509Certificate cert = getCert(fields[1]);
		String strCode = check(cert);
		if (strCode != null) {
			return strCode;
		}
		if (!getSerial(cert).equalsIgnoreCase(fields[2])) {
			return "5,";
		}
		return verify(cert.getPublicKey(), fields[0], sha1(byData)) ? "0," : "4,";
	}

	/** null when the certificate is inside its validity and signed by the CA, else the code. */
	private String check(X509Certificate cert) {
		try {
			cert.checkValidity();
		} catch (CertificateException e) {
			return "2,";
		}
		try {
			cert.verify(caCert.getPublicKey());
		} catch (Exception e) {
			return "3,";
		}
		return null;
	}

	/** The taxpayer the certificate's serial is bound to. */
	private String bound(X509Certificate cert) {
		String strSerial = getSerial(cert);
		for (String[] row : register.values()) {
			if (row[1].equalsIgnoreCase(strSerial)) {
				return standing(row);
			}
		}
		return "7,";
	}

	private String standing(String[] row) {
		if (revoked.contains(row[1].toUpperCase())) {
			return "5,";
		}
		if (now().substring(0, 10).compareTo(row[2]) > 0) {
			return "9,";
		}
		return "0," + row[0] + "," + row[2];
	}

	private String sign(byte[] byDigest) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(caKey);
		signature.update(SHA1_DIGESTINFO);
		signature.update(byDigest);
		return encode(signature.sign());
	}

	private boolean verify(PublicKey key, String strSign, byte[] byDigest) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initVerify(key);
		signature.update(SHA1_DIGESTINFO);
		signature.update(byDigest);
		try {
			return signature.verify(decode(strSign));
		} catch (SignatureException e) {
			return false;
		}
	}

	/** RSA/ECB/PKCS1Padding block by block, so that data of any length goes. */
	private static byte[] crypt(int nMode, Key key, byte[] byIn) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(nMode, key);
		int nBlock = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		if (nMode == Cipher.ENCRYPT_MODE) {
			nBlock -= 11;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < byIn.length; i += nBlock) {
			byte[] byOut = cipher.doFinal(byIn, i, Math.min(nBlock, byIn.length - i));
			out.write(byOut, 0, byOut.length);
		}
		return out.toByteArray();
	}

	private static X509Certificate getCert(String strCert) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(decode(strCert)));
	}

	private static String getSerial(X509Certificate cert) {
		StringBuffer strBuf = new StringBuffer(cert.getSerialNumber().toString(16).toUpperCase());
		while (strBuf.length() < 32) {
			strBuf.insert(0, '0');
		}
		return strBuf.toString();
	}

	private static byte[] sha1(byte[] byData) throws GeneralSecurityException {
		return MessageDigest.getInstance("SHA-1").digest(byData);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String encode(byte[] byData) {
		return Base64.getEncoder().encodeToString(byData);
	}

	private static byte[] decode(String strData) {
		return Base64.getMimeDecoder().decode(strData);
	}
}
