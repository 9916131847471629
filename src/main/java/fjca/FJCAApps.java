/*
 * Client for a remote CA service reached over a plain TCP socket. Each public operation checks its
 * arguments, builds a comma-separated request that starts with a numeric operation code, and sends
 * it through CommunicateWithCAServer. It then maps the leading status code of the reply to an
 * error code that getLastError returns. Certificate fields are read locally with BouncyCastle,
 * while signing, signature checks and public-key encryption are done by the server.
 * FJCA_EncryptData_Bin and FJCAEncrypt build hybrid envelopes: a random Blowfish key is encrypted
 * by the server and the data is encrypted locally, and the matching decrypt methods ask the server
 * to recover the key. Server addresses and error codes are static, so every instance shares them,
 * and a primary server address must be set before any call that talks to the server.
 */
package fjca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.util.encoders.Base64;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Every public method first resets nLastError to SUCCESS, or sets ERR_PARAMETER on missing input,
 * and leaves any failure code there. Callers test the return value for "", null or non-zero and
 * then read getLastError for the reason.
 */
public class FJCAApps {
	/**
	 * Shared commons-logging logger named "fjca"; request progress and replies are logged at info
	 * level and socket failures at error level.
	 */
	public static final Log log = LogFactory.getLog("fjca");

	/**
	 * Outcome of the latest call on this instance. It holds the ERR_ value that was current when
	 * it was set, so a code stored before setErrorBase keeps the old base.
	 */
	private int	nLastError = SUCCESS;
	/**
	 * When true, FJCAEncrypt and FJCADecrypt print intermediate lengths and parse positions to
	 * standard output.
	 */
	private static boolean bDebug = false;
	/**
	 * One SecureRandom shared by all instances; it supplies the 16 bytes used by GenRandom and
	 * FJCA_GenRandom2.
	 */
	private static Random random = new SecureRandom();
	/**
	 * Primary server as "host:port", shared by all instances; it is set by setServerURL or the URL
	 * constructors and read on every server call.
	 */
	private static String strServerURL;
	/**
	 * Backup server as "host:port"; an empty value turns off the fallback in
	 * CommunicateWithCAServer.
	 */
	private static String strBackupServerURL = "";

	/**
	 * Milliseconds allowed for the TCP connect on each attempt.
	 */
	static final int CONNECTTIMEOUT = 5000;
	/**
	 * Socket read timeout in milliseconds; a reply that stalls this long throws, which ends the
	 * attempt.
	 */
	static final int TIMEOUT = 30000;
	/**
	 * Appended to every request after its last field, right before sending.
	 */
	static final String WSTAIL = ",/,/";
    /**
     * Four-byte marker put in front of plaintext before Blowfish encryption and checked after
     * decryption. Its length sizes the buffers, while the copy offsets use the literal 4.
     */
    static final String WSHEADER = "fjca";

	/**
	 * Zero means success everywhere; the int-returning verify methods return it directly when the
	 * signature checks out.
	 */
	static final int SUCCESS = 0;
	/**
	 * Base for all error codes; each code is ERR_BASE plus a fixed offset, so by default ERR_CERT
	 * is 3000 + 7 = 3007.
	 */
	static int ERR_BASE = 3000;
	static int ERR_MEMORY = ERR_BASE + 1;
	static int ERR_DATA = ERR_BASE + 2;
	static int ERR_SYSTEM = ERR_BASE + 3;
	static int ERR_COMMUNICATION = ERR_BASE + 4;
	static int ERR_PARAMETER = ERR_BASE + 5;
	static int ERR_USERFILE = ERR_BASE + 6;
	static int ERR_CERT = ERR_BASE + 7;
	static int ERR_CERTSIGN = ERR_BASE + 11;
	static int ERR_CERTEXPIRED = ERR_BASE + 12;
	static int ERR_CERTINCRL = ERR_BASE + 13;
	static int ERR_CERTNOTINRL = ERR_BASE + 14;
	static int ERR_CERTNOTINDZB = ERR_BASE + 15;
	static int ERR_SERVICEEXPIRED = ERR_BASE + 16;
	static int ERR_VERIFYSIGN = ERR_BASE + 21;
	static int ERR_CERTCHANGED = ERR_BASE + 22;
	static int ERR_ENCRYPT = ERR_BASE + 23;
	static int ERR_DECRYPT = ERR_BASE + 24;
	static int ERR_SIGN = ERR_BASE + 25;
	static int ERR_TSS = ERR_BASE + 31;
	static int ERR_SIGNTS = ERR_BASE + 32;
	static int ERR_VERIFYTS = ERR_BASE + 33;
	static int ERR_OTHERERROR = ERR_BASE + 34;

	public FJCAApps() {
		
	}

	/**
	 * Because the codes are static, this rebases them for every instance, not only this one.
	 */
	public FJCAApps(int nErrorBase) {
		setErrorBase(nErrorBase);
	}

	/**
	 * Sets the static primary server, which also redirects existing instances.
	 */
	public FJCAApps(String strURL) {
		setServerURL(strURL);
	}

	public FJCAApps(int nErrorBase, String strURL) {
		setErrorBase(nErrorBase);
		setServerURL(strURL);
	}

	/**
	 * Recomputes each code from the new base with the same offsets as the field initializers, so
	 * base 5000 gives ERR_CERT 5007 and ERR_OTHERERROR 5034. Values already stored in nLastError
	 * are not updated.
	 */
	public static void setErrorBase(int nErrorBase) {
		ERR_BASE = nErrorBase;
		ERR_MEMORY = ERR_BASE + 1;
		ERR_DATA = ERR_BASE + 2;
		ERR_SYSTEM = ERR_BASE + 3;
		ERR_COMMUNICATION = ERR_BASE + 4;
		ERR_PARAMETER = ERR_BASE + 5;
		ERR_USERFILE = ERR_BASE + 6;
		ERR_CERT = ERR_BASE + 7;
		ERR_CERTSIGN = ERR_BASE + 11;
		ERR_CERTEXPIRED = ERR_BASE + 12;
		ERR_CERTINCRL = ERR_BASE + 13;
		ERR_CERTNOTINRL = ERR_BASE + 14;
		ERR_CERTNOTINDZB = ERR_BASE + 15;
		ERR_SERVICEEXPIRED = ERR_BASE + 16;
		ERR_VERIFYSIGN = ERR_BASE + 21;
		ERR_CERTCHANGED = ERR_BASE + 22;
		ERR_ENCRYPT = ERR_BASE + 23;
		ERR_DECRYPT = ERR_BASE + 24;
		ERR_SIGN = ERR_BASE + 25;
		ERR_TSS = ERR_BASE + 31;
		ERR_SIGNTS = ERR_BASE + 32;
		ERR_VERIFYTS = ERR_BASE + 33;
		ERR_OTHERERROR = ERR_BASE + 34;
	}

	/**
	 * Static, so the address applies to all instances; it must hold "host:port" before any server
	 * call, because it is read directly when connecting.
	 */
	public static void setServerURL(String strURL) {
		strServerURL = strURL;
	}

	/**
	 * Static like the primary; pass "" to disable the backup attempt.
	 */
	public static void setBackupServerURL(String strURL) {
		strBackupServerURL = strURL;
	}

	/**
	 * Parses a PEM or bare Base64 certificate into a BouncyCastle structure. It returns null and
	 * sets ERR_CERT when the text cannot be decoded or parsed.
	 */
	private X509CertificateStructure getCert(String strCert) {
		// Removes armor lines such as the BEGIN and END markers. Since "." does not cross line
		// breaks, each marker line is matched on its own and the Base64 body lines stay.
		strCert = strCert.replaceAll("-----.*-----", "");
		X509CertificateStructure cert = null;
		try {
			// BouncyCastle turns the Base64 body into DER bytes; a malformed body throws and ends
			// up in the catch.
			InputStream inStream = new ByteArrayInputStream(Base64.decode(strCert));
			ASN1InputStream aIn = new ASN1InputStream(inStream);
			ASN1Sequence seq = null;
			seq = (ASN1Sequence) aIn.readObject();
			cert = new X509CertificateStructure(seq);
			aIn.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
		}
		return cert;
	}

	/**
	 * Extracts one subject item by name, or the whole subject DN when the name is "". It works by
	 * text search on the DN string rather than by attribute type.
	 */
	private String getSubjectItemValue(String strCert, String strItemName) {
		try {
			// Null or empty certificate text and a null item name give ERR_PARAMETER; an empty
			// item name is allowed and means the whole DN.
			if (strCert == null || strCert.length() == 0 || strItemName == null) {
				nLastError = ERR_PARAMETER;
				return "";
			}
			nLastError = SUCCESS;

			X509CertificateStructure cert = getCert(strCert);
			if (cert == null || "".equals(cert)) {
				nLastError = ERR_CERT;
				return "";
			}

			// DN in BouncyCastle's comma-separated form, for example "C=CN,O=Acme,CN=Bob".
			String strSubjectDN = cert.getSubject().toString();

			if (strItemName.length() == 0) {
				return strSubjectDN;
			}

			String strSubjectItemValue = new String();
			// Finds the first occurrence of name plus "="; for "O" in "C=CN,O=Acme,CN=Bob" that is
			// index 5.
			int nPos1 = strSubjectDN.indexOf(strItemName + "=");
			if (nPos1 >= 0) {
				// A comma after the match ends the value: from 5 + 1 + 1 = 7 up to the comma at 11
				// gives "Acme".
				int nPos2 = strSubjectDN.indexOf(",", nPos1);
				if (nPos2 >= 0) {
					strSubjectItemValue = strSubjectDN
							.substring(nPos1 + strItemName.length() + 1,
									nPos2);
					return strSubjectItemValue;
				}
				// With no later comma the item is the last one: "CN" matches at 12 and the value
				// starts at 12 + 2 + 1 = 15, giving "Bob".
				strSubjectItemValue = strSubjectDN.substring(nPos1
						+ strItemName.length() + 1);
				return strSubjectItemValue;
			}
			// A name absent from the DN counts as a certificate error with an empty result.
			nLastError = ERR_CERT;
			return "";
		} catch (Exception e) {
			// Any unexpected runtime failure is logged and reported as ERR_OTHERERROR with "".
			log.error("系统其他异常:" + e.getMessage());
			nLastError = ERR_OTHERERROR;
			return "";
		}
	}

	/**
	 * Whole subject DN as text, or "" with nLastError set by getSubjectItemValue.
	 */
	public String getSubject(String strCert) {
		nLastError = SUCCESS;
		return getSubjectItemValue(strCert, "");
	}

	/**
	 * Same DN as getSubject but as GBK bytes; an empty DN becomes null, so callers test a single
	 * value.
	 */
	public byte[] GetSubject(String strCert) {
		nLastError = SUCCESS;
		String strValue = getSubjectItemValue(strCert, "");
		if (strValue.length() == 0) {
			return null;
		}
		byte[] byValue = null;
		try {
			// The GBK encoding keeps Chinese DN values as two-byte sequences for byte-oriented
			// callers.
			byValue = strValue.getBytes("gbk");
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return null;
		}
		return byValue;
	}

	/**
	 * Value of the first "CN=" item in the subject, or "" with ERR_CERT when there is none.
	 */
	public String getSubjectCN(String strCert) {
		nLastError = SUCCESS;
		return getSubjectItemValue(strCert, "CN");
	}

	/**
	 * CN value as GBK bytes, or null when the lookup yields "".
	 */
	public byte[] GetSubjectCN(String strCert) {
		nLastError = SUCCESS;
		String strValue = getSubjectItemValue(strCert, "CN");
		if (strValue.length() == 0) {
			return null;
		}
		byte[] byValue = null;
		try {
			byValue = strValue.getBytes("gbk");
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return null;
		}
		return byValue;
	}

	/**
	 * Value of the first "O=" item in the subject, or "" when absent.
	 */
	public String getSubjectO(String strCert) {
		nLastError = SUCCESS;
		return getSubjectItemValue(strCert, "O");
	}

	/**
	 * O value as GBK bytes, or null when the lookup yields "".
	 */
	public byte[] GetSubjectO(String strCert) {
		nLastError = SUCCESS;
		String strValue = getSubjectItemValue(strCert, "O");
		if (strValue.length() == 0) {
			return null;
		}
		byte[] byValue = null;
		try {
			byValue = strValue.getBytes("gbk");
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return null;
		}
		return byValue;
	}

	/**
	 * Returns one end of the validity period as text. nType 1 selects notBefore and any other
	 * value selects notAfter.
	 */
	public String getValidityFromCert(String strCert, int nType) {
		if (strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		// A parse failure gives ERR_CERT and "", so the date methods share getCert's error
		// handling.
		X509CertificateStructure cert = getCert(strCert);
		if (cert == null || "".equals(cert)) {
			nLastError = ERR_CERT;
			return "";
		}

		Date dateValidity;
		if (nType == 1) {
			dateValidity = cert.getStartDate().getDate();
		} else {
			dateValidity = cert.getEndDate().getDate();
		}
		// Formats in the JVM's default time zone with the pattern yyyy/MM/dd HH:mm:ss; other
		// methods build their results on this shape.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(dateValidity);
	}

	/**
	 * Start of validity in the shared slash format.
	 */
	public String getNotBeforeFromCert(String strCert) {
		nLastError = SUCCESS;
		return getValidityFromCert(strCert, 1);
	}

	/**
	 * End of validity in the shared slash format; FJCA_VerifyQY and getQYNsrsbh put this text in
	 * front of their results.
	 */
	public String getNotAfterFromCert(String strCert) {
		nLastError = SUCCESS;
		return getValidityFromCert(strCert, 2);
	}

	/**
	 * Serial number as uppercase hex padded to 32 digits; the verify methods send this as the
	 * serial field.
	 */
	public String getSerialFromCert(String strCert) {
		if (strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		X509CertificateStructure cert = getCert(strCert);
		if (cert == null || "".equals(cert)) {
			nLastError = ERR_CERT;
			return "";
		}

		// BigInteger.toString(16) drops leading zeros, so the length can be under 32 and needs the
		// padding below.
		String strSerialNumber = cert.getSerialNumber().getValue().toString(16)
				.toUpperCase();

		// Serials shorter than 32 digits are left-padded with zeros, so "1A2B" gets 28 zeros.
		// Longer ones skip the loop and are returned unpadded.
		int nLength = strSerialNumber.length();
		if (nLength == 32) {
			return strSerialNumber;
		}
		StringBuffer strBuf = new StringBuffer(33);
		for (int i = 0; i < 32 - nLength; i++) {
			strBuf.append("0");
		}
		strBuf.append(strSerialNumber);
		return strBuf.toString();
	}

	/**
	 * Sends one request to the primary or backup server and returns the raw reply text, status
	 * prefix included. It returns "" when the URL is malformed or both attempts fail. It appends
	 * WSTAIL, writes GBK bytes, reads until the server closes the stream and decodes GBK. It
	 * retries once when an attempt produces nothing.
	 */
	private String MyCommunicateWithCAServer(String strSend, boolean bBackup) {
		String strRet = "";
		String strURL = strServerURL;
		if (bBackup) {
			strURL = strBackupServerURL;
		}

		// Splits at the first colon, so "cahost:9000" gives server "cahost" and port "9000". A URL
		// with no colon, a leading colon or a trailing colon skips the network entirely and
		// returns "".
		int nPos = strURL.indexOf(":");
		if (nPos > 0 && nPos != strURL.length()-1) {
			String strServer = strURL.substring(0, nPos);
			String strPort = strURL.substring(nPos + 1);

			// The tail is added once, outside the retry loop, so both attempts send identical
			// bytes.
			strSend += WSTAIL;

			int nTry = 0;
			// At most two attempts; the first attempt that yields a non-empty reply ends the loop.
			while (nTry < 2) {
				Socket socket = null;
				InetSocketAddress inetSocketAddress = null;
				DataInputStream input = null;
				DataOutputStream output = null;
				byte[] bySend;
				byte[] byRet;
				StringBuffer strBuf = new StringBuffer("");
				int nBufLen;
				int nRetLen;
				// Cleared per attempt so a failed second attempt cannot return the first attempt's
				// text.
				strRet = "";
				
				try {
					log.info("MyCommunicateWithCAServer方法创建socket连接第"+(nTry+1)+"次......");
					socket = new Socket();
					// A non-numeric port throws here and fails both attempts with an empty reply.
					inetSocketAddress = new InetSocketAddress(strServer, Integer.parseInt(strPort));
					socket.connect(inetSocketAddress, CONNECTTIMEOUT);
					// The timeouts stop a dead server from blocking the caller: 5 seconds to
					// connect, then 30 seconds for each read.
					socket.setSoTimeout(TIMEOUT);
					input = new DataInputStream(socket.getInputStream());
					output = new DataOutputStream(socket.getOutputStream());

					log.info("MyCommunicateWithCAServer方法发送数据第"+(nTry+1)+"次......");
					// Requests and replies are GBK text on the wire.
					bySend = strSend.getBytes("gbk");
					output.write(bySend, 0, bySend.length);

					// The chunk size is the request length plus 2048, for example 2148 for a
					// 100-byte request. It only limits each read, because chunks are collected in
					// byRetAll.
					nBufLen = bySend.length + 2048;
					byRet = new byte[nBufLen];
					ByteArrayOutputStream byRetAll = new ByteArrayOutputStream();
					// The reply has no length prefix, so the server closing its side, which makes
					// read return -1, marks the end.
					while (true) {
						if ((nRetLen = input.read(byRet, 0, nBufLen)) == -1) {
							break;
						}
						byRetAll.write(byRet, 0, nRetLen);
					}
					strBuf.append(byRetAll.toString("gbk"));
					log.info("MyCommunicateWithCAServer方法接收数据第"+(nTry+1)+"次......长度："+strBuf.length());
				} catch (Exception e) {
					log.info("MyCommunicateWithCAServer方法出错第"+(nTry+1)+"次,错误信息:"+e.getMessage());
					// Clearing the buffer makes a failed attempt count as empty, which triggers
					// the retry.
					strBuf.setLength(0);
					log.error(e);
				} finally {
					try {
						if (input != null) {
							input.close();
						}
						if (output != null) {
							output.close();
						}
						if (socket != null) {
							socket.close();
						}
					} catch (Exception e) {
						log.info("MyCommunicateWithCAServer方法流关闭出错第"+(nTry+1)+"次,错误信息:"+e.getMessage());
						// A failure while closing also discards the reply, so that attempt is
						// retried as well.
						strBuf.setLength(0);
						log.error(e);
					}
				}
				strRet = strBuf.toString();
				log.info("MyCommunicateWithCAServer方法接收数据完毕第"+(nTry+1)+"次......返回值长度="+strRet.length());
				
				if (strRet.length() > 0) {
					break;
				}
				nTry++;
			}
			// Only logs the request length when the reply is not a success; the returned text is
			// not changed.
			if (!strRet.startsWith("0,")) {
				log.info("MyCommunicateWithCAServer方法接收参数......参数长度="+strSend.length());
			}
		}
		return strRet;
	}

	/**
	 * Tries the primary server and, when that yields nothing and a backup URL is set, the backup;
	 * it returns the first non-empty reply, or "". Each server gets up to two attempts, so one
	 * call can open four connections. The reply is returned raw for the caller to interpret its
	 * status prefix.
	 */
	private String CommunicateWithCAServer(String strSend) {
		String strRet = "";
		for (int i = 0; i < 1; i++) {		
			strRet = MyCommunicateWithCAServer(strSend,false);
			if (strRet.length() > 0) {
				return strRet;
			}
			if (strBackupServerURL.length() > 0) {
				strRet = MyCommunicateWithCAServer(strSend,true);
				if (strRet.length() > 0) {
					return strRet;
				}
			}
		}
		return "";
	}
	
	/**
	 * Checks one server, chosen by bBackup, with the same "4," request as FJCA_GenRandom and no
	 * fallback to the other server. Replies starting with "0,", "1," or "2," count as running,
	 * because each means the server answered with a known status. An empty or unrecognised reply
	 * means not running.
	 */
	private boolean isMyServerRunning(boolean bBackup) {
		nLastError = SUCCESS;

		StringBuffer strBuf = new StringBuffer("4,");
		
		log.info("isMyServerRunning方法开始与CAServer通讯......");
		String strRet = MyCommunicateWithCAServer(strBuf.toString(),bBackup);
		log.info("isMyServerRunning方法开始与CAServer通讯成功，返回strRet="+strRet);

		boolean bRunning = true;
		if (!strRet.startsWith("0,") && !strRet.startsWith("1,")
				&& !strRet.startsWith("2,")) {
			bRunning = false;
		}
		return bRunning;
	}
	
	/**
	 * Checks only the primary server.
	 */
	public boolean isServerRunning() {
		return isMyServerRunning(false);
	}
	
	/**
	 * Checks only the backup server; with an empty backup URL the split fails and the result is
	 * false.
	 */
	public boolean isBackupServerRunning() {
		return isMyServerRunning(true);
	}

	/**
	 * Asks the server for random data with op 4 and returns the text after "0,". Reply codes 1 and
	 * 2 map to ERR_MEMORY and ERR_DATA; anything else, including no reply, maps to
	 * ERR_COMMUNICATION.
	 */
	public String FJCA_GenRandom() {
		nLastError = SUCCESS;
		StringBuffer strBuf = new StringBuffer("4,");
		log.info("FJCA_GenRandom方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_GenRandom方法与CAServer通讯成功，返回strRet="+strRet);
		String strRandom = "";
		if (strRet.startsWith("0,")) {
			strRandom = strRet.substring(2);
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strRandom;
	}

	/**
	 * Local alternative with no server call. The 16 random bytes encode to 24 Base64 characters
	 * (six groups of four, the last padded with "=="), and the encoder's line breaks are removed.
	 */
	public String FJCA_GenRandom2() {
		nLastError = SUCCESS;
		byte[] byRandom = new byte[16];
		random.nextBytes(byRandom);
		BASE64Encoder encoder = new BASE64Encoder();
		String strTmp = encoder.encodeBuffer(byRandom);
		String strRandom = strTmp.replaceAll("\r", "").replaceAll("\n", "");
		return strRandom;
	}

	/**
	 * Op 17 with no fields. On success each "-" in the payload becomes "/", matching the slash
	 * style of the local date methods; every failure is ERR_COMMUNICATION.
	 */
	public String FJCA_GetCAServerTime() {
		nLastError = SUCCESS;
		StringBuffer strBuf = new StringBuffer("17,");

		log.info("FJCA_GetCAServerTime方法开始与CAServer通讯......参数：");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_GetCAServerTime方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strCAServerTime = "";
		if (strRet.startsWith("0,")) {
			strCAServerTime = strRet.substring(2).replaceAll("-", "/");
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strCAServerTime;
	}

	/**
	 * Has the server check a signature over the original data with the given certificate (op 3).
	 * On success it returns the certificate's local notAfter text and the server payload joined by
	 * a comma. The certificate is parsed locally first, so a bad one fails with ERR_CERT before
	 * any network use.
	 */
	public String FJCA_VerifyQY(String strOriginalData, String strSignData, String strCert) {

		if (strOriginalData == null || strOriginalData.length() == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;
		
		// The request carries the certificate body without armor lines but with any line breaks it
		// had.
		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509CertificateStructure cert = getCert(strCert);
		if (cert == null || "".equals(cert)) {
			nLastError = ERR_CERT;
			return "";
		}

		// notAfter is computed before the request so the success branch can put it in front of the
		// payload.
		Date dateNotAfter = cert.getEndDate().getDate();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String strNotAfter = sdf.format(dateNotAfter);
		if (strNotAfter.length() == 0) {
			nLastError = ERR_CERT;
			return "";
		}

		// Fields in order: signature, certificate body, original data, with the data last.
		StringBuffer strBuf = new StringBuffer("3,");
		strBuf.append(strSignData);
		strBuf.append(",");
		strBuf.append(strCertBase);
		strBuf.append(",");
		strBuf.append(strOriginalData);

		log.info("FJCA_VerifyQY方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_VerifyQY方法与CAServer通讯成功......返回值strRet="+strRet);
		String strTaxNum = "";
		// On success the result has the shape "<notAfter>,<payload with slashes>", for example
		// "yyyy/MM/dd HH:mm:ss,a/b" for payload "a-b".
		if (strRet.startsWith("0,")) {
			strBuf = new StringBuffer(strNotAfter);
			strBuf.append(",");
			strBuf.append(strRet.substring(2).replaceAll("-", "/"));
			strTaxNum = strBuf.toString();
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_SYSTEM;
		} else if (strRet.startsWith("5,")) {
			nLastError = ERR_CERTINCRL;
		} else if (strRet.startsWith("6,")) {
			nLastError = ERR_CERTNOTINRL;
		} else if (strRet.startsWith("7,")) {
			nLastError = ERR_CERTNOTINDZB;
		} else if (strRet.startsWith("9,")) {
			nLastError = ERR_SERVICEEXPIRED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strTaxNum;
	}

	/**
	 * Sends op 0 with the two arguments as fields and returns the server payload with dashes
	 * turned into slashes.
	 */
	public String FJCA_VerifyQY(String strQY, String strSerial) {

		if (strQY == null || strQY.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		if (strSerial == null || strSerial.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		// Unlike the three-argument form, no certificate is parsed locally, so only the server
		// judges the inputs.
		StringBuffer strBuf = new StringBuffer("0,");
		strBuf.append(strQY);
		strBuf.append(",");
		strBuf.append(strSerial);
		log.info("FJCA_VerifyQY方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_VerifyQY方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strTaxNum = "";
		if (strRet.startsWith("0,")) {
			strTaxNum = strRet.substring(2).replaceAll("-", "/");
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_SYSTEM;
		} else if (strRet.startsWith("5,")) {
			nLastError = ERR_CERTINCRL;
		} else if (strRet.startsWith("6,")) {
			nLastError = ERR_CERTNOTINRL;
		} else if (strRet.startsWith("7,")) {
			nLastError = ERR_CERTNOTINDZB;
		} else if (strRet.startsWith("9,")) {
			nLastError = ERR_SERVICEEXPIRED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strTaxNum;
	}

	// byte[]
	public String FJCA_SignData_Bin(byte[] byOriginalData) {
		
		// Signs raw bytes through WSSign, which hashes them locally and has the server sign the
		// hash. It returns the server's signature text, or "" with nLastError set.
		if (byOriginalData == null || byOriginalData.length == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		return WSSign(byOriginalData);
	}

	// String
	public String FJCA_SignData(String strOriginalData) {
		
		// Encodes the string as GBK before signing, so a verifier must hash the same GBK bytes to
		// get a match.
		if (strOriginalData == null || strOriginalData.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		byte[] byOriginalData = null;
		try {
			// If GBK encoding fails, the failure is reported as a parameter error.
			byOriginalData = strOriginalData.getBytes("gbk");
		} catch (Exception e) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		return FJCA_SignData_Bin(byOriginalData);
	}

	// filename
	public String FJCA_SignFile(String strFileName) {
		// Reads the whole file into memory and signs its bytes. File.length() gives 0 for a
		// missing file, so a missing file and an empty one both fail as ERR_USERFILE.
		if (strFileName == null || strFileName.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		byte[] byOriginalData = null;
		try {
			File fileOriginalData = new File(strFileName);
			long lFileOriginalDataLen = fileOriginalData.length();
			if (lFileOriginalDataLen <= 0) {
				nLastError = ERR_USERFILE;
				return "";
			}
			byOriginalData = new byte[(int) lFileOriginalDataLen];
            FileInputStream inStreamOriginalData = new FileInputStream(strFileName);
            inStreamOriginalData.read(byOriginalData);
            inStreamOriginalData.close();
		} catch (Exception e) {
			nLastError = ERR_USERFILE;
			return "";
		}
		return FJCA_SignData_Bin(byOriginalData);
	}

	/**
	 * Derives the serial from the certificate, turns the bytes back into a GBK string and hands
	 * them to the four-argument string form, which uses op 5. The three-argument string and file
	 * verify methods also end up here.
	 */
	public int FJCA_VerifyDataWithCert_Bin(byte[] byOriginalData,
			String strSignData, String strCert) {

		if (byOriginalData == null || byOriginalData.length == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		// Parsing here fails fast with ERR_CERT before the serial is taken from the same
		// certificate.
		X509CertificateStructure cert = getCert(strCert);
		if (cert == null || "".equals(cert)) {
			nLastError = ERR_CERT;
			return nLastError;
		}

		// getSerialFromCert also resets nLastError; after the successful parse above it returns a
		// serial of at least 32 hex digits.
		String strSerial = getSerialFromCert(strCert);
		
		String strOriginal="";
		try{
			// An empty string left by a decoding failure is rejected by the delegate with
			// ERR_PARAMETER.
			strOriginal = new String(byOriginalData,"gbk");
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		return FJCA_VerifyDataWithCert(strOriginal, strSignData, strCert,strSerial);
	}

	/**
	 * Turns the string into GBK bytes so the string, byte and file forms share one path through
	 * FJCA_VerifyDataWithCert_Bin.
	 */
	public int FJCA_VerifyDataWithCert(String strOriginalData,
			String strSignData, String strCert) {

		if (strOriginalData == null || strOriginalData.length() == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		byte[] byOriginalData = null;
		try {
			byOriginalData = strOriginalData.getBytes("gbk");
		} catch (Exception e) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		return FJCA_VerifyDataWithCert_Bin(byOriginalData, strSignData, strCert);
	}

	/**
	 * Verifies a signature over a file's bytes by the same path as FJCA_VerifyDataWithCert_Bin; a
	 * missing, empty or unreadable file gives ERR_USERFILE.
	 */
	public int FJCA_VerifyFileSign(String strFileName, String strSignData,
			String strCert) {
		if (strFileName == null || strFileName.length() == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		byte[] byOriginalData = null;
		try {
			File fileOriginalData = new File(strFileName);
			long lFileOriginalDataLen = fileOriginalData.length();
			if (lFileOriginalDataLen <= 0) {
				nLastError = ERR_USERFILE;
				return nLastError;
			}
			byOriginalData = new byte[(int) lFileOriginalDataLen];
            FileInputStream inStreamOriginalData = new FileInputStream(strFileName);
            inStreamOriginalData.read(byOriginalData);
            inStreamOriginalData.close();
		} catch (Exception e) {
			nLastError = ERR_USERFILE;
			return nLastError;
		}
		return FJCA_VerifyDataWithCert_Bin(byOriginalData, strSignData, strCert);
	}

	/**
	 * Asks the server (op 7) to check a signature over raw bytes, given the certificate and a
	 * caller-supplied serial. It returns nLastError, so 0 means the check passed. Server codes 1
	 * to 5 map to memory, expired certificate, certificate signature, signature mismatch and
	 * changed-certificate errors.
	 */
	public int FJCA_VerifyDataWithCert_Bin(byte[] byOriginalData,
			String strSignData, String strCert, String strSerial) {

		if (byOriginalData == null || byOriginalData.length == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0
				|| strSerial == null || strSerial.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		String strDigest = "";
		{
			String strTmp = "";
			BASE64Encoder encoder = new BASE64Encoder();
			try {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(byOriginalData);
				md.digest();
				strTmp = encoder.encodeBuffer(byOriginalData);
			} catch (Exception e) {
				nLastError = ERR_PARAMETER;
				return nLastError;
			}
			// The last request field is the single-line Base64 text of the original bytes.
			strDigest = strTmp.replaceAll("\r", "").replaceAll("\n", "");
		}

		String strCertBase = strCert.replaceAll("-----.*-----", "");

		// Fields: signature, certificate body, serial, encoded data.
		StringBuffer strBuf = new StringBuffer("7,");
		strBuf.append(strSignData);
		strBuf.append(",");
		strBuf.append(strCertBase);
		strBuf.append(",");
		strBuf.append(strSerial);
		strBuf.append(",");
		strBuf.append(strDigest);

		log.info("FJCA_VerifyDataWithCert_Bin方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_VerifyDataWithCert_Bin方法开始与CAServer通讯成功，返回strRet="+strRet);
		if (strRet.startsWith("0,")) {
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_VERIFYSIGN;
		} else if (strRet.startsWith("5,")) {
			nLastError = ERR_CERTCHANGED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return nLastError;
	}

	/**
	 * Same check as the byte form, but it uses op 5 and sends the original string as-is in the
	 * last field, without Base64. Reply codes map the same way, and the return value equals
	 * nLastError.
	 */
	public int FJCA_VerifyDataWithCert(String strOriginalData,
			String strSignData, String strCert, String strSerial) {
		
		if (strOriginalData == null || strOriginalData.length() == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0
				|| strSerial == null || strSerial.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		String strCertBase = strCert.replaceAll("-----.*-----", "");

		StringBuffer strBuf = new StringBuffer("5,");
		strBuf.append(strSignData);
		strBuf.append(",");
		strBuf.append(strCertBase);
		strBuf.append(",");
		strBuf.append(strSerial);
		strBuf.append(",");
		strBuf.append(strOriginalData);

		log.info("FJCA_VerifyDataWithCert方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_VerifyDataWithCert方法开始与CAServer通讯成功，返回strRet="+strRet);
		if (strRet.startsWith("0,")) {
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_VERIFYSIGN;
		} else if (strRet.startsWith("5,")) {
			nLastError = ERR_CERTCHANGED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return nLastError;
	}

	/**
	 * File form of the serial-taking check; the file's bytes go through the op 7 request of the
	 * byte form.
	 */
	public int FJCA_VerifyFileSign(String strFileName, String strSignData,
			String strCert, String strSerial) {

		if (strFileName == null || strFileName.length() == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0
				|| strSerial == null || strSerial.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		byte[] byOriginalData = null;
		try {
			File fOriginalData = new File(strFileName);
			long lOriginalDataLen = fOriginalData.length();
			if (lOriginalDataLen <= 0) {
				nLastError = ERR_USERFILE;
				return nLastError;
			}
			byOriginalData = new byte[(int) lOriginalDataLen];
            FileInputStream inStreamOriginalData = new FileInputStream(strFileName);
            inStreamOriginalData.read(byOriginalData);
            inStreamOriginalData.close();
		} catch (Exception e) {
			nLastError = ERR_USERFILE;
			return nLastError;
		}
		return FJCA_VerifyDataWithCert_Bin(byOriginalData, strSignData,
				strCert, strSerial);
	}

	/**
	 * Second verification route. WSVerifySign hashes the data locally with SHA-1 and has the
	 * server (op 12) check the signature against that hash, so only a 28-character digest travels
	 * instead of the data.
	 */
	public int FJCA_VerifyDataWithCert2_Bin(byte[] byOriginalData,
			String strSignData, String strCert) {
		
		if (byOriginalData == null || byOriginalData.length == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;
		
		return WSVerifySign(byOriginalData, strSignData, strCert);
	}

	/**
	 * String form of the op 12 route; the string is hashed as its GBK bytes, matching
	 * FJCA_SignData.
	 */
	public int FJCA_VerifyDataWithCert2(String strOriginalData,
			String strSignData, String strCert) {

		if (strOriginalData == null || strOriginalData.length() == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		byte[] byOriginalData = null;
		try {
			byOriginalData = strOriginalData.getBytes("gbk");
		} catch (Exception e) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		return FJCA_VerifyDataWithCert2_Bin(byOriginalData, strSignData,
				strCert);
	}

	/**
	 * File form of the op 12 route; a missing, empty or unreadable file gives ERR_USERFILE.
	 */
	public int FJCA_VerifyFileSign2(String strFileName, String strSignData,
			String strCert) {
		if (strFileName == null || strFileName.length() == 0
				|| strSignData == null || strSignData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		byte[] byOriginalData = null;
		try {
			File fileOriginalData = new File(strFileName);
			long lFileOriginalDataLen = fileOriginalData.length();
			if (lFileOriginalDataLen <= 0) {
				nLastError = ERR_USERFILE;
				return nLastError;
			}
			byOriginalData = new byte[(int) lFileOriginalDataLen];
            FileInputStream inStreamOriginalData = new FileInputStream(strFileName);
            inStreamOriginalData.read(byOriginalData);
            inStreamOriginalData.close();
		} catch (Exception e) {
			nLastError = ERR_USERFILE;
			return nLastError;
		}
		return FJCA_VerifyDataWithCert2_Bin(byOriginalData, strSignData,
				strCert);
	}

	/**
	 * Has the server encrypt the bytes for the given certificate through WSEncrypt (op 15) and
	 * returns the server's ciphertext text.
	 */
	public String FJCA_RSAEncryptData_Bin(byte[] byOriginalData, String strCert) {
		if (byOriginalData == null || byOriginalData.length == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;
		return WSEncrypt(byOriginalData, strCert);
	}

	/**
	 * Server-side decryption through WSDecrypt (op 6); the Base64 payload comes back decoded as
	 * bytes, or null on failure.
	 */
	public byte[] FJCA_RSADecryptData_Bin(String strEncryptData) {
		if (strEncryptData == null || strEncryptData.length() == 0) {
			nLastError =ERR_PARAMETER;
			return null;
		}
		nLastError = SUCCESS;
		return WSDecrypt(strEncryptData);
	}

	/**
	 * Sends the certificate body and the plaintext string to the server (op 2) and returns the
	 * ciphertext payload after "0,". The certificate is parsed with CertificateFactory only as a
	 * check, so a parse failure stops with ERR_CERT before the request.
	 */
	public String FJCA_EncryptData(String strOriginalData, String strCert) {
		if (strOriginalData == null || strOriginalData.length() == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509Certificate cert = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			byte[] byCertDer = decoder.decodeBuffer(strCertBase);
			ByteArrayInputStream inStreamCert = new ByteArrayInputStream(
					byCertDer);
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(inStreamCert);
			inStreamCert.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return "";
		}

		// The plaintext goes last in the request, after the certificate body.
		StringBuffer strBuf = new StringBuffer("2,");
		strBuf.append(strCertBase);
		strBuf.append(",");
		strBuf.append(strOriginalData);

		log.info("FJCA_EncryptData方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_EncryptData方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strEncryptData = "";
		if (strRet.startsWith("0,")) {
			strEncryptData = strRet.substring(2);
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_ENCRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strEncryptData;
	}

	/**
	 * Counterpart of FJCA_EncryptData: op 1 carries the ciphertext, and the server's plaintext
	 * payload is returned as text.
	 */
	public String FJCA_DecryptData(String strEncryptData) {
		if (strEncryptData == null || strEncryptData.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		StringBuffer strBuf = new StringBuffer("1,");
		strBuf.append(strEncryptData);

		log.info("FJCA_DecryptData方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_DecryptData方法开始与CAServer通讯成功，返回长度="+strRet.length());
		String strDecryptData = "";
		if (strRet.startsWith("0,")) {
			strDecryptData = strRet.substring(2);
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_DECRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strDecryptData;
	}

	/**
	 * Builds a hybrid envelope. A fresh 16-byte Blowfish key is encrypted by the server for the
	 * certificate, and the data, with the four-byte header in front, is encrypted locally in CFB
	 * mode. The result is "<key text length>:<key text>:<Base64 ciphertext>", which
	 * FJCA_DecryptData_Bin and FJCA_DecryptFile_Bin take apart.
	 */
	public String FJCA_EncryptData_Bin(byte[] byOriginalData, String strCert) {
		if (byOriginalData == null || byOriginalData.length == 0
				|| strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509Certificate cert = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			ByteArrayInputStream inStreamCert = new ByteArrayInputStream(
					decoder.decodeBuffer(strCertBase));
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(inStreamCert);
			inStreamCert.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return "";
		}

		StringBuffer strBuf = new StringBuffer("");

		// A new key for each call, so two envelopes of the same data differ.
		byte[] bySymmKey = GenRandom();
		if (bySymmKey == null || bySymmKey.length == 0) {
			nLastError = ERR_ENCRYPT;
			return "";
		}
		// If the server cannot encrypt the key, the result is "" and WSEncrypt's error code is
		// kept.
		String strSymmKey = WSEncrypt(bySymmKey, strCert);
		if (strSymmKey == null || strSymmKey.length() == 0) {
		    return "";
		}
		// The envelope starts with the key text's length, so "8:abcdefgh" for an 8-character key
		// text; the reader uses this count to find where the key ends.
		strBuf.append(strSymmKey.length());
		strBuf.append(":");
		strBuf.append(strSymmKey);

		// Header plus data: 10 data bytes make a 14-byte buffer, with the header at 0 to 3 and the
		// data from index 4.
		byte[] byTmp = new byte[byOriginalData.length + WSHEADER.length()];
		byTmp[0] = 'f';
		byTmp[1] = 'j';
		byTmp[2] = 'c';
		byTmp[3] = 'a';
		try {
			System.arraycopy(byOriginalData, 0, byTmp, 4, byOriginalData.length);
		} catch (Exception e) {
			nLastError = ERR_ENCRYPT;
			return "";
		}

		String strEncryptData = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			SecretKeySpec symmKeySpec = new SecretKeySpec(bySymmKey, "Blowfish");
			// The same IV appears in every decrypt path; changing it on one side only makes
			// existing envelopes unreadable.
			byte[] byIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba, (byte) 0xe8,
					(byte) 0x76, (byte) 0x94, (byte) 0x32, (byte) 0x14 };
			IvParameterSpec iv = new IvParameterSpec(byIV);
			// CFB without padding keeps the ciphertext length equal to the input length, 14 bytes
			// in the example above.
			Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, symmKeySpec, iv);
			// encodeBuffer may insert line breaks; they stay in the envelope, and decodeBuffer on
			// the reading side accepts them.
			strEncryptData = encoder.encodeBuffer(cipher.doFinal(byTmp));
		} catch (Exception e) {
			nLastError = ERR_ENCRYPT;
			return "";
		}

		byTmp = null;

		// The data part has no length of its own and runs to the end of the text.
		strBuf.append(":");
		strBuf.append(strEncryptData);
		strEncryptData = null;

		return new String(strBuf);
	}

	/**
	 * Takes apart a "<n>:<key>:<data>" envelope, asks the server (op 6) to recover the Blowfish
	 * key and decrypts the data locally. It returns the user bytes without the header, or null
	 * with nLastError set. Format problems are reported as ERR_USERFILE even when the text did not
	 * come from a file.
	 */
	public byte[] FJCA_DecryptData_Bin(String strEncryptData) {
		if (strEncryptData == null || strEncryptData.length() == 0) {
			nLastError = ERR_PARAMETER;
			return null;
		}
		nLastError = SUCCESS;

		String strEncryptSymmKey = "";
		String strEncryptUserData = "";
		byte[] byEncryptUserData = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			int nEncryptDataLen = strEncryptData.length();
			int nPos = strEncryptData.indexOf(":");
			// A missing colon, or one at position 0 with no length digits before it, is a format
			// error.
			if (nPos <= 0) {
				nLastError = ERR_USERFILE;
				return null;
			}
			String strLen = strEncryptData.substring(0, nPos);
			// A non-numeric length throws and is caught below as ERR_USERFILE.
			int nLen = Integer.parseInt(strLen);
			// For "8:abcdefgh:XYZ" (14 characters) nPos is 1 and nLen is 8, and 1 + 1 + 8 + 1 = 11
			// < 14 passes. The key is characters 2 to 9 and the data starts at 11. The character
			// at 10 is skipped as the separator without being checked.
			if (nLen <= 0 || nPos + 1 + nLen + 1 >= nEncryptDataLen) {
				nLastError = ERR_USERFILE;
				return null;
			}
			strEncryptSymmKey = strEncryptData.substring(nPos + 1, nPos + 1
					+ nLen);
			strEncryptUserData = strEncryptData.substring(nPos + 1 + nLen + 1);

			byEncryptUserData = decoder.decodeBuffer(strEncryptUserData);
		} catch (Exception e) {
			nLastError = ERR_USERFILE;
			return null;
		}

		// Only the encrypted key goes to the server; the bulk data never leaves this process.
		StringBuffer strBuf = new StringBuffer("6,");
		strBuf.append(strEncryptSymmKey);

		log.info("FJCA_DecryptData_Bin方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_DecryptData_Bin方法开始与CAServer通讯成功，返回长度="+strRet.length());
		byte[] byOut = null;
		if (strRet.startsWith("0,")) {
			// The server returns the recovered key as Base64 after "0,".
			String strSymmKey = strRet.substring(2);
			try {
				byte[] bySymmKey = decoder.decodeBuffer(strSymmKey);

				SecretKeySpec symmKeySpec = new SecretKeySpec(bySymmKey, "Blowfish");
				byte[] byIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba,
						(byte) 0xe8, (byte) 0x76, (byte) 0x94, (byte) 0x32,
						(byte) 0x14 };
				IvParameterSpec iv = new IvParameterSpec(byIV);
				Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, symmKeySpec, iv);
				byte[] byDecryptData = cipher.doFinal(byEncryptUserData);

				// Decrypting with the wrong key or IV still produces output, so the header check
				// is what detects it. Output of four bytes or fewer is also rejected, which means
				// an envelope of empty data cannot be recovered.
				if (byDecryptData.length > WSHEADER.length()
						&& byDecryptData[0] == 'f' && byDecryptData[1] == 'j'
						&& byDecryptData[2] == 'c' && byDecryptData[3] == 'a') {
					byOut = new byte[byDecryptData.length - 4];
					System.arraycopy(byDecryptData, 4, byOut, 0,
							byDecryptData.length - 4);
					return byOut;
				}

				nLastError = ERR_DECRYPT;
				return null;
			} catch (Exception e) {
				nLastError = ERR_DECRYPT;
				return null;
			}
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_DECRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return byOut;
	}

	/**
	 * Reads a whole file holding an envelope and decrypts it through FJCA_DecryptData_Bin. The
	 * file bytes become a string in the platform default charset before parsing, and a missing or
	 * empty file gives ERR_USERFILE.
	 */
	public byte[] FJCA_DecryptFile_Bin(String strFileName) {
		if (strFileName == null || strFileName.length() == 0) {
			nLastError = ERR_PARAMETER;
			return null;
		}
		nLastError = SUCCESS;

		byte[] byEncryptData = null;
		try {
			File fEncryptData = new File(strFileName);
			long lEncryptDataLen = fEncryptData.length();
			if (lEncryptDataLen <= 0) {	
				nLastError = ERR_USERFILE;
				return null;
			}
			byEncryptData = new byte[(int) lEncryptDataLen];
            FileInputStream inStreamEncryptData = new FileInputStream(strFileName);
            inStreamEncryptData.read(byEncryptData);
            inStreamEncryptData.close();
		} catch (Exception e) {
			nLastError = ERR_USERFILE;
			return null;
		}
		String strEncryptData = new String(byEncryptData);
		return FJCA_DecryptData_Bin(strEncryptData);
	}

	/**
	 * Returns the decrypted file contents as a string in the platform default charset, unlike the
	 * GBK used elsewhere. A null from decryption becomes "", with nLastError left as the inner
	 * call set it.
	 */
	public String FJCA_DecryptFile(String strFileName) {
		if (strFileName == null || strFileName.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		byte[] byEncryptUserData = FJCA_DecryptFile_Bin(strFileName);
		if (byEncryptUserData == null) {
			return "";
		}
		return new String(byEncryptUserData);
	}

	/**
	 * Op 8 returns the server's current time with dashes turned into slashes. Its error mapping
	 * differs from the other ops: any reply starting with "50", such as "500," or "501,", is
	 * ERR_DATA, while "520,", "530," and "531," map to the time-stamp errors.
	 */
	public String FJCA_GetCurrentTime() {
		nLastError = SUCCESS;
		StringBuffer strBuf = new StringBuffer("8,");

		log.info("FJCA_GetCurrentTime方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_GetCurrentTime方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strCurrentTime = "";
		if (strRet.startsWith("0,")) {
			strCurrentTime = strRet.substring(2).replaceAll("-", "/");
		} else if (strRet.startsWith("50")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("520,")) {
			nLastError = ERR_TSS;
		} else if (strRet.startsWith("530,")) {
			nLastError = ERR_SIGNTS;
		} else if (strRet.startsWith("531,")) {
			nLastError = ERR_VERIFYTS;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strCurrentTime;
	}

	/**
	 * Requests a time stamp for a string (op 9) and returns the payload after "0,", which is not
	 * changed. Failures use the same code mapping as FJCA_GetCurrentTime.
	 */
	public String FJCA_TimeStamp(String strOriginalData) {

		if (strOriginalData == null || strOriginalData.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		String strOriginalDataBase = "";
		{
			String strTmp = "";
			BASE64Encoder encoder = new BASE64Encoder();
			try {
				// The data goes out as single-line Base64 of its GBK bytes; Base64 holds no
				// commas, so the request fields stay unambiguous.
				strTmp = encoder.encodeBuffer(strOriginalData.getBytes("gbk"));
			} catch (Exception e) {
				nLastError = ERR_DATA;
				return "";
			}
			strOriginalDataBase = strTmp.replaceAll("\r", "").replaceAll("\n",
					"");
		}

		StringBuffer strBuf = new StringBuffer("9,");
		strBuf.append(strOriginalDataBase);

		log.info("FJCA_TimeStamp方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_TimeStamp方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strTimeStamp = "";
		if (strRet.startsWith("0,")) {
			strTimeStamp = strRet.substring(2);
		} else if (strRet.startsWith("50")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("520,")) {
			nLastError = ERR_TSS;
		} else if (strRet.startsWith("530,")) {
			nLastError = ERR_SIGNTS;
		} else if (strRet.startsWith("531,")) {
			nLastError = ERR_VERIFYTS;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strTimeStamp;
	}

	/**
	 * Op 10 returns a count parsed from the payload. An unparseable payload gives
	 * ERR_COMMUNICATION and 0, so a real count of 0 is told apart only by getLastError.
	 */
	public int FJCA_GetQYCount() {
		nLastError = SUCCESS;
		StringBuffer strBuf = new StringBuffer("10,");

		log.info("FJCA_GetQYCount方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_GetQYCount方法开始与CAServer通讯成功，返回strRet="+strRet);
		int nQYCount = 0;
		if (strRet.startsWith("0,")) {
			try {
				nQYCount = Integer.parseInt(strRet.substring(2));
			} catch (Exception e) {
				nLastError = ERR_COMMUNICATION;
				return 0;
			}
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_SYSTEM;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return nQYCount;
	}

	/**
	 * Op 16 with the argument as the single field; the payload comes back with dashes turned into
	 * slashes. "4," maps to ERR_SYSTEM, "6," to ERR_CERTNOTINRL and anything else to
	 * ERR_COMMUNICATION.
	 */
	public String FJCA_GetHMDValidity(String strSBH) {

		if (strSBH == null || strSBH.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		StringBuffer strBuf = new StringBuffer("16,");
		strBuf.append(strSBH);

		log.info("FJCA_GetHMDValidity方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("FJCA_GetHMDValidity方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strHMDValidity = "";
		if (strRet.startsWith("0,")) {
			strHMDValidity = strRet.substring(2).replaceAll("-", "/");
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_SYSTEM;
		} else if (strRet.startsWith("6,")) {
			nLastError = ERR_CERTNOTINRL;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strHMDValidity;
	}

	/**
	 * 16 bytes from the shared SecureRandom; the envelope methods use them as a 128-bit Blowfish
	 * key.
	 */
	private byte[] GenRandom() {
		nLastError = SUCCESS;
		byte[] byRandom = new byte[16];
		random.nextBytes(byRandom);
		return byRandom;
	}

	/**
	 * Hashes the input with SHA-1 locally and sends only the single-line Base64 digest, 28
	 * characters for the 20-byte hash, as op 11. The server's signature text comes back after
	 * "0,", and WSVerifySign expects this same digest form.
	 */
	private String WSSign(byte[] byIn) {
		if (byIn == null || byIn.length == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		String strDigest = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(byIn);
			strDigest = encoder.encodeBuffer(md.digest()).replaceAll("\r", "")
					.replaceAll("\n", "");
		} catch (Exception e) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		StringBuffer strBuf = new StringBuffer("11,");
		strBuf.append(strDigest);

		log.info("WSSign方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("WSSign方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strOut = "";
		if (strRet.startsWith("0,")) {
			strOut = strRet.substring(2);
		}  else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_SIGN;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strOut;
	}

	/**
	 * Computes the same SHA-1 digest as WSSign, parses the certificate locally as a check, and
	 * sends signature, certificate body and digest as op 12. It returns nLastError, where 0 means
	 * the signature matches.
	 */
	private int WSVerifySign(byte[] byIn, String strSign,
			String strCert) {
		if (byIn == null || byIn.length == 0 || strSign == null
				|| strSign.length() == 0 || strCert == null
				|| strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}
		nLastError = SUCCESS;

		String strDigest = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(byIn);
			strDigest = encoder.encodeBuffer(md.digest()).replaceAll("\r", "")
					.replaceAll("\n", "");
		} catch (Exception e) {
			nLastError = ERR_PARAMETER;
			return nLastError;
		}

		// Armor lines are stripped both for the local parse and for the request field.
		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509Certificate cert = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			ByteArrayInputStream inStreamCert = new ByteArrayInputStream(
					decoder.decodeBuffer(strCertBase));
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(inStreamCert);
			inStreamCert.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return nLastError;
		}

		StringBuffer strBuf = new StringBuffer("12,");
		strBuf.append(strSign);
		strBuf.append(",");
		strBuf.append(strCertBase);
		strBuf.append(",");
		strBuf.append(strDigest);

		log.info("WSVerifySign方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("WSVerifySign方法开始与CAServer通讯成功，返回strRet="+strRet);
		if (strRet.startsWith("0,")) {
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_VERIFYSIGN;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return nLastError;
	}

	/**
	 * Sends the input as single-line Base64 with the certificate body (op 15) and returns the
	 * server's ciphertext text. The local certificate parse only serves as a check that fails with
	 * ERR_CERT before any network use.
	 */
	private String WSEncrypt(byte[] byIn, String strCert) {
		if (byIn == null || byIn.length == 0 || strCert == null
				|| strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}

		nLastError = SUCCESS;

		BASE64Encoder encoder = new BASE64Encoder();
		// Base64 keeps binary bytes and commas out of the comma-separated request.
		String strIn = encoder.encodeBuffer(byIn).replaceAll("\r", "")
				.replaceAll("\n", "");

		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509Certificate cert = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			ByteArrayInputStream inStreamCert = new ByteArrayInputStream(
					decoder.decodeBuffer(strCertBase));
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(inStreamCert);
			inStreamCert.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return "";
		}

		StringBuffer strBuf = new StringBuffer("15,");
		strBuf.append(strIn);
		strBuf.append(",");
		strBuf.append(strCertBase);

		log.info("WSEncrypt方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("WSEncrypt方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strOut = "";
		if (strRet.startsWith("0,")) {
		    strOut = strRet.substring(2);
	    } else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_ENCRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strOut;
	}

	/**
	 * Sends ciphertext text as op 6 and Base64-decodes the payload into bytes; the same op
	 * recovers the envelope keys for FJCA_DecryptData_Bin and FJCADecrypt.
	 */
	private byte[] WSDecrypt(String strIn) {
		if (strIn == null || strIn.length() == 0) {
			nLastError = ERR_PARAMETER;
			return null;
		}
		nLastError = SUCCESS;

		StringBuffer strBuf = new StringBuffer("6,");
		strBuf.append(strIn);

		log.info("WSDecrypt方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("WSDecrypt方法开始与CAServer通讯成功，返回长度="+strRet.length());
		byte[] byOut = null;
		BASE64Decoder decoder = new BASE64Decoder();
		if (strRet.startsWith("0,")) {
			try {
			  byOut = decoder.decodeBuffer(strRet.substring(2));
			} catch (Exception e) {
				nLastError = ERR_DECRYPT;
				return null;
			}		
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		}  else if (strRet.startsWith("2,")) {
			nLastError = ERR_DATA;
		} else if (strRet.startsWith("3,")){
			nLastError = ERR_DECRYPT;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return byOut;
	}
	
	/**
	 * Op 14 with no fields returns the server's payload unchanged; every failure is
	 * ERR_COMMUNICATION.
	 */
	public String getPublicKey(){
		nLastError = SUCCESS;
		StringBuffer strBuf = new StringBuffer("14,");
		log.info("getPublicKey方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("getPublicKey方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strCert = "";
		if (strRet.startsWith("0,")) {
		    strCert = strRet.substring(2);
	    }  else {
			nLastError = ERR_COMMUNICATION;
		}
		return strCert;
	}
	
	/**
	 * Parses the certificate locally, then asks the server (op 13) about its body. On success it
	 * returns "<notAfter>,<payload with slashes>", the same shape and error mapping as the
	 * three-argument FJCA_VerifyQY.
	 */
	public String getQYNsrsbh(String strCert) {
		if (strCert == null || strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return "";
		}
		nLastError = SUCCESS;

		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509Certificate cert = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			ByteArrayInputStream inStreamCert = new ByteArrayInputStream(
					decoder.decodeBuffer(strCertBase));
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(inStreamCert);
			inStreamCert.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return "";
		}

		// getNotAfterFromCert parses the certificate again with BouncyCastle and resets
		// nLastError; its text goes in front of the success value.
		String strNotAfter = getNotAfterFromCert(strCert);
		if (strNotAfter == null || strNotAfter.length() == 0) {
			nLastError = ERR_CERT;
			return "";
		}

		StringBuffer strBuf = new StringBuffer("13,");
		strBuf.append(strCertBase);

		log.info("getQYNsrsbh方法开始与CAServer通讯......");
		String strRet = CommunicateWithCAServer(strBuf.toString());
		log.info("getQYNsrsbh方法开始与CAServer通讯成功，返回strRet="+strRet);
		String strQYNsrsbh = "";
		if (strRet.startsWith("0,")) {
			strBuf = new StringBuffer(strNotAfter);
			strBuf.append(",");
			strBuf.append(strRet.substring(2).replaceAll("-", "/"));
			strQYNsrsbh = strBuf.toString();
		} else if (strRet.startsWith("1,")) {
			nLastError = ERR_MEMORY;
		} else if (strRet.startsWith("2,")) {
			nLastError = ERR_CERTEXPIRED;
		} else if (strRet.startsWith("3,")) {
			nLastError = ERR_CERTSIGN;
		} else if (strRet.startsWith("4,")) {
			nLastError = ERR_SYSTEM;
		} else if (strRet.startsWith("5,")) {
			nLastError = ERR_CERTINCRL;
		} else if (strRet.startsWith("6,")) {
			nLastError = ERR_CERTNOTINRL;
		} else if (strRet.startsWith("7,")) {
			nLastError = ERR_CERTNOTINDZB;
		} else if (strRet.startsWith("9,")) {
			nLastError = ERR_SERVICEEXPIRED;
		} else {
			nLastError = ERR_COMMUNICATION;
		}
		return strQYNsrsbh;
	}

	/**
	 * Builds a signed hybrid envelope with three length-prefixed parts: the server-encrypted
	 * Blowfish key, the Base64 CFB ciphertext of header plus data, and the server's signature over
	 * the plaintext. FJCADecrypt reverses it with the same certificate. Any step that fails
	 * returns null with that step's error code.
	 */
	public byte[] FJCAEncrypt(byte[] byIn, String strCert) {

		if (byIn == null || byIn.length == 0 || strCert == null
				|| strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return null;
		}
		nLastError = SUCCESS;
		
		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509Certificate cert = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			ByteArrayInputStream inStreamCert = new ByteArrayInputStream(
					decoder.decodeBuffer(strCertBase));
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(inStreamCert);
			inStreamCert.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return null;
		}

		StringBuffer strBuf = new StringBuffer("");

		byte[] bySymmKey = GenRandom();
		if (bySymmKey == null || bySymmKey.length == 0) {
			nLastError = ERR_ENCRYPT;
			return null;
		}
		if (bDebug) {
			System.out.println("(FJCAEncrypt)length of bySymmKey = "
					+ bySymmKey.length);
		}

		String strSymmKey = WSEncrypt(bySymmKey, strCert);
		if (strSymmKey == null || strSymmKey.length() == 0) {
			return null;
		}
		if (bDebug) {
			System.out.println("(FJCAEncrypt)length of strSymmKey = "
					+ strSymmKey.length());
		}
		// Each part is written as "<length>:<text>" with no separator after the text, so key
		// "abcd", data "xyz" and signature "s1" give "4:abcd3:xyz2:s1". FJCADecrypt uses the
		// lengths to find each next part.
		strBuf.append(strSymmKey.length());
		strBuf.append(":");
		strBuf.append(strSymmKey);

		byte[] byTmp = new byte[byIn.length + WSHEADER.length()];
		byTmp[0] = 'f';
		byTmp[1] = 'j';
		byTmp[2] = 'c';
		byTmp[3] = 'a';
		try {
			System.arraycopy(byIn, 0, byTmp, 4, byIn.length);
		} catch (Exception e) {
			nLastError = ERR_ENCRYPT;
			return null;
		}

		String strEncryptData = "";
		BASE64Encoder encoder = new BASE64Encoder();
		try {
			SecretKeySpec symmKeySpec = new SecretKeySpec(bySymmKey, "Blowfish");
			byte[] byIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba, (byte) 0xe8,
					(byte) 0x76, (byte) 0x94, (byte) 0x32, (byte) 0x14 };
			IvParameterSpec iv = new IvParameterSpec(byIV);
			Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, symmKeySpec, iv);
			strEncryptData = encoder.encodeBuffer(cipher.doFinal(byTmp));
		} catch (Exception e) {
			nLastError = ERR_ENCRYPT;
			return null;
		}
		if (bDebug) {
			System.out.println("(FJCAEncrypt)length of strEncryptData = "
					+ strEncryptData.length());
		}
		byTmp = null;

		// Unlike FJCA_EncryptData_Bin, the data part carries its own length, so the signature can
		// follow it.
		strBuf.append(strEncryptData.length());
		strBuf.append(":");
		strBuf.append(strEncryptData);
		strEncryptData = null;
		
		// The signature covers the plaintext without the header, which is exactly what FJCADecrypt
		// recovers and checks.
		String strSign = WSSign(byIn);
		if (strSign == null || strSign.length() == 0) {
			return null;
		}
		if (bDebug) {
			System.out.println("(FJCAEncrypt)length of strSign = "
					+ strSign.length());
		}
		
		strBuf.append(strSign.length());
		strBuf.append(":");
		strBuf.append(strSign);

		// The envelope text is returned as bytes in the platform default charset.
		return new String(strBuf).getBytes();
	}

	/**
	 * Reverses FJCAEncrypt. It parses the three length-prefixed parts, has the server recover the
	 * key, decrypts the data locally, checks the header and then has the server check the
	 * signature against the recovered bytes. It returns those bytes only when every step succeeds,
	 * and null otherwise.
	 */
	public byte[] FJCADecrypt(byte[] byIn, String strCert) {

		if (byIn == null || byIn.length == 0 || strCert == null
				|| strCert.length() == 0) {
			nLastError = ERR_PARAMETER;
			return null;
		}
		nLastError = SUCCESS;
		
		String strCertBase = strCert.replaceAll("-----.*-----", "");

		X509Certificate cert = null;
		BASE64Decoder decoder = new BASE64Decoder();
		try {
			ByteArrayInputStream inStreamCert = new ByteArrayInputStream(
					decoder.decodeBuffer(strCertBase));
			CertificateFactory certFactory = CertificateFactory
					.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(inStreamCert);
			inStreamCert.close();
		} catch (Exception e) {
			nLastError = ERR_CERT;
			return null;
		}

	    int nTotalLen = byIn.length;
	    int nSkipLen = 0;
	    int nSymmKeyPos = 0;
	    int nSymmKeyLen = 0;
	    int nDataPos = 0;
	    int nDataLen = 0;
	    int nSignPos = 0;
	    int nSignLen = 0;
		// Trace for "4:abcd3:xyz2:s1" (15 bytes). Part 0 finds the colon at 1, so nPos is 2 and
		// the length is 4. Part 1 starts at 6, its colon is at 7 and it spans 8 to 10. Part 2
		// starts at 11, its colon is at 12 and it spans 13 to 14.
		for (int k = 0; k < 3; k++) {
			int i = nSkipLen;
			while (i < nTotalLen && byIn[i] != ':') {
				i++;
			}
			// Rejects an empty length, where the colon sits right at the start of the part, and a
			// colon that is missing or in the last position.
			if (i == nSkipLen || i + 1 >= nTotalLen) {
				nLastError = ERR_PARAMETER;
				return null;
			}
			int nPos = i + 1;
			int nLen = 0;
			try {
				nLen = Integer.parseInt(new String(byIn, nSkipLen, nPos
						- nSkipLen - 1));
				// Rejects a non-positive length or one that runs past the input; "2:s1" ending on
				// the last byte passes because 13 + 2 = 15 equals the total.
				if (nLen <= 0 || nPos + nLen > nTotalLen) {
					nLastError = ERR_PARAMETER;
					return null;
				}
			} catch (Exception e) {
				nLastError = ERR_PARAMETER;
				return null;
			}

			// The next part starts right after this part's text, with no separator.
			nSkipLen = nPos + nLen;
			if (k == 0) {
				nSymmKeyPos = nPos;
				nSymmKeyLen = nLen;
			} else if (k == 1) {
				nDataPos = nPos;
				nDataLen = nLen;
			} else {
				nSignPos = nPos;
				nSignLen = nLen;
			}

			if (bDebug) {
				System.out.println("(FJCADecrypt)k = " + k);
				System.out.println("(FJCADecrypt)nPos = " + nPos);
				System.out.println("(FJCADecrypt)nLen = " + nLen);
			}
		}

		// The key part goes to the server (op 6); a null or empty key ends the call with
		// WSDecrypt's error code.
		byte[] bySymmKey = WSDecrypt(new String(byIn, nSymmKeyPos, nSymmKeyLen));
		if (bySymmKey == null || bySymmKey.length == 0) {
			return null;
		}
		if (bDebug) {
			System.out.println("(FJCADecrypt)length of bySymmKey = "
					+ bySymmKey.length);
		}

		byte[] byDecryptData = null;
		try {
			SecretKeySpec symmKeySpec = new SecretKeySpec(bySymmKey, "Blowfish");
			byte[] byIV = { (byte) 0xf3, (byte) 0xd5, (byte) 0xba,
					(byte) 0xe8, (byte) 0x76, (byte) 0x94, (byte) 0x32,
					(byte) 0x14 };
			IvParameterSpec iv = new IvParameterSpec(byIV);
			Cipher cipher = Cipher.getInstance("Blowfish/CFB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, symmKeySpec, iv);
			// The data part is Base64, possibly with line breaks, and is decoded before Blowfish
			// decryption.
			byDecryptData = cipher.doFinal(decoder.decodeBuffer(new String(
					byIn, nDataPos, nDataLen)));
		} catch (Exception e) {
			nLastError = ERR_DECRYPT;
			return null;
		}
		if (bDebug) {
			System.out.println("(FJCADecrypt)length of byDecryptData = "
					+ byDecryptData.length);
		}

		if (byDecryptData.length > WSHEADER.length()
				&& byDecryptData[0] == 'f'
				&& byDecryptData[1] == 'j'
				&& byDecryptData[2] == 'c'
				&& byDecryptData[3] == 'a') {
			if (bDebug) {
				System.out.println("data contain fjca");
			}
			byte[] byOut = new byte[byDecryptData.length - 4];
			try {
				System.arraycopy(byDecryptData, 4, byOut, 0, byDecryptData.length - 4);
			} catch (Exception e) {
				nLastError = ERR_DECRYPT;
				return null;
			}
			byDecryptData = null;

			//verifysign here
			int nRet = WSVerifySign(byOut, new String(byIn, nSignPos, nSignLen), strCert);
			if (nRet != SUCCESS){
				return null;
			} else {
				if (bDebug) {
					System.out.println("verifysign ok");
				}
			}
			return byOut;
		}

		nLastError = ERR_DECRYPT;
		return null;
	}

	/**
	 * Code from the latest call on this instance; a method that delegates may report a code set by
	 * an inner call.
	 */
	public int getLastError() {
		return nLastError;
	}
	
	/**
	 * Reads one certificate extension by dotted OID from the Base64 bytes of a DER certificate. It
	 * returns the extension's octets as a string in the default charset, or "" on any failure, and
	 * it prints progress to standard output.
	 */
	public  String getExtensions(byte[] csCert,String csName)  
	{
		ASN1OctetString value = null;
		try {
			InputStream inStream = new ByteArrayInputStream(
					Base64.decode(csCert));
			ASN1Sequence seq = null;
			ASN1InputStream aIn = new ASN1InputStream(inStream);
			seq = (ASN1Sequence) aIn.readObject();
			X509CertificateStructure cert = new X509CertificateStructure(seq);
			System.out
					.println("<<===========证书的扩展信息==============>>");
			X509Extensions ext = cert.getTBSCertificate().getExtensions();
			// csName must be a dotted OID string; a malformed one throws and is caught by the
			// outer block.
			DERObjectIdentifier derOid = new DERObjectIdentifier(csName);
			X509Extension item = null;
			// Any failure in the lookup, such as a certificate without this extension or without
			// any extensions, gives "".
			try {
				item = ext.getExtension(derOid);
				item.isCritical();
				value = item.getValue();
				// The extension's octets are both printed and returned as a default-charset
				// string.
				System.out.println("证书的扩展信息("+csName+"):" + 
                   new String(value.getOctets()));
				return 
				new String(value.getOctets());

			} catch (Exception ex) {
				System.out.println("证书的扩展信息获取失败");
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		
    }
	
	/**
	 * Manual test driver. It first prints one extension from each of two embedded certificates. It
	 * then loads a certificate and sample data from the directory named by the fjca.testfiles
	 * system property and, against the server in fjca.server, repeats the subject, serial, verify
	 * and decrypt calls. It stops at the first failure and prints the error code.
	 */
	public static void main(String[] args) {
		String certSM2 = "MIIEPjCCA+OgAwIBAgIQaeIAYwAAAhAAAAAAAAAAADAMBggqgRzPVQGDdQUAMGIxCzAJBgNVBAYTAkNOMRIwEAYDVQQIDAnnpo/lu7rnnIExLTArBgNVBAoMJEZ1amlhbiBEaWdpdGFsIENlcnRpZmljYXRlIEF1dGhvcml0eTEQMA4GA1UEAwwHRkpDQVNNMjAeFw0xMzA3MjQxNjAwMDBaFw0xNDA3MjUxNTU5NTlaMGgxCzAJBgNVBAYTAkNOMRIwEAYDVQQIDAnnpo/lu7rnnIExEjAQBgNVBAcMCeemj+W3nuW4gjEdMBsGCSqGSIb3DQEJARYOeWVkYXB1QDE2My5jb20xEjAQBgNVBAMMCeWPtuWkp+WflDBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABENgdB3BvA1ZsSp3zkJJvx/f2Sy1K3TKVWxphwZYn1MEgeD8NTFccF5hmf8ImevusYyls9LqQxRXv1L9+ZhzfR+jggJxMIICbTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDBDALBgNVHQ8EBAMCAMAwIgYHKoEchu9CAQQXNjAxNkAyMDU0QDAwMDAwMDM1NjIzMTMwHgYIKoEc0BQEAQEEEjM1MDcwMjE5ODEwNjExNjUxWDAfBgNVHSMEGDAWgBTTsjDt/KXoPjqubKPKT7zIDeMmdTCB0gYDVR0fBIHKMIHHMIHEoIHBoIG+hoGObGRhcDovLzIwMi4xMDkuMTk0LjIyOTozODkvQ049RkpDQVNNMixDTj1GSkNBU00yLCBPVT1DUkxEaXN0cmlidXRlUG9pbnRzLCBjPWNuP2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3Q/YmFzZT9vYmplY3RjbGFzcz1jUkxEaXN0cmlidXRpb25Qb2ludIYraHR0cDovLzIwMi4xMDkuMTk0LjIyOS9kb3dubG9hZC9GSkNBU00yLmNybDCB1wYIKwYBBQUHAQEEgcowgccwgYsGCCsGAQUFBzAChn9sZGFwOi8vMjAyLjEwOS4xOTQuMjI5OjM4OS9DTj1GSkNBU00yLENOPUZKQ0FTTTIsIE9VPWNBQ2VydGlmaWNhdGVzLCBjPWNuP2NBQ2VydGlmaWNhdGU/YmFzZT9vYmplY3RDbGFzcz1jZXJ0aWZpY2F0aW9uQXV0aG9yaXR5MDcGCCsGAQUFBzAChitodHRwOi8vMjAyLjEwOS4xOTQuMjI5L2Rvd25sb2FkL0ZKQ0FTTTIuY2VyMB0GA1UdDgQWBBQGYCQIY5aWXVDc0m/Jd3WGPo+mCzAMBggqgRzPVQGDdQUAA0cAMEQCILh4VwMSOx888XnTvwQaV98mEtM+sJfVlf0YaZMHIcypAiAK4o7usCGFtefpDMkIVtIw8npRRxVFy4/YuUqevw8GAQ==";
		String certRsa = "MIIE4jCCA8qgAwIBAgIQA/8AGgAABLoAAAAAAAAAADANBgkqhkiG9w0BAQUFADBcMQswCQYDVQQGEwJDTjEPMA0GA1UECAwGZnVqaWFuMS0wKwYDVQQKDCRGdWppYW4gRGlnaXRhbCBDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxDTALBgNVBAMMBEZKQ0EwHhcNMTEwNjE0MTYwMDAwWhcNMTYwNTI5MTU1OTU5WjBJMQswCQYDVQQGEwJDTjESMBAGA1UECAwJ56aP5bu655yBMRIwEAYDVQQHDAnnpo/lt57luIIxEjAQBgNVBAMMCeWPtuWkp+WflDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAp+wvD4bCuDpuLSi0E7YejNauYd7bBHn5QRofPwWl1VCHazewBXl+tbMJ/F8wkwLjhhbvgvzcX9kUSACjgDI7wL8DIsalGm4/650B319CrHY2Dk0Cti8ugtP0NPgQ9gDnYKvtwGUXOa2TUwWIVJO0MFcvConGNSLIWAuVM7/2MeMCAwEAAaOCAjUwggIxMAwGA1UdEwQFMAMBAQAwEwYDVR0lBAwwCgYIKwYBBQUHAwIwCwYDVR0PBAQDAgDoMCIGByqBHIbvQgEEFzYwMTZAMTA1NEAwMDAwMDAzNTYyMzE4MB8GA1UdIwQYMBaAFPswVRV8LYEfhdanQ3Cw0xi0dKiqMIHJBgNVHR8EgcEwgb4wgbuggbiggbWGgYhsZGFwOi8vMjAyLjEwOS4xOTQuMjI5OjM4OS9DTj1GSkNBLENOPUZKQ0EsIE9VPUNSTERpc3RyaWJ1dGVQb2ludHMsIGM9Y24/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdGNsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50hihodHRwOi8vMjAyLjEwOS4xOTQuMjI5L2Rvd25sb2FkL0ZKQ0EuY3JsMIHOBggrBgEFBQcBAQSBwTCBvjCBhQYIKwYBBQUHMAKGeWxkYXA6Ly8yMDIuMTA5LjE5NC4yMjk6Mzg5L0NOPUZKQ0EsQ049RkpDQSwgT1U9Y0FDZXJ0aWZpY2F0ZXMsIGM9Y24/Y0FDZXJ0aWZpY2F0ZT9iYXNlP29iamVjdENsYXNzPWNlcnRpZmljYXRpb25BdXRob3JpdHkwNAYIKwYBBQUHMAKGKGh0dHA6Ly8yMDIuMTA5LjE5NC4yMjkvZG93bmxvYWQvRkpDQS5jZXIwHQYDVR0OBBYEFI7UF+thVJ+BH/U5hiRlDN4TkeWlMA0GCSqGSIb3DQEBBQUAA4IBAQAfJeVErqj0j8vKQGcr5204mKEU+QmYOWsWdP33zi3vLLHbi9727psbpePV2rL9mdTiQSRlbx1vkrBo3SEH4ZwQN/YHZVe9n8ek678MnZKMRYqGZw0zqzZsjTXxDqFBnxBXvmaDOrkEaUSWWnytOo+nZG8gt36lxaN+p7o+WJ8viotuL5qCPFUzQ4p+JuY6Z4nCmRWfC2UV6HTqEypTc3cg5iJEUOBSBwIT/vH2yTEpfQ3dSdb+DPMNu+gaawAZvPWtZz3LzIHidwas1/AgP1AH/bITNU1MeFRcrriAve5auzdjah5Dgd/grRnQrOv7YkLpST9Wq2GcfC2wtfZUYHcb";
		
		FJCAApps fjca1 = new FJCAApps();
		System.out.println("&&&&&&&&&&&&&&&&&&&&SM2:"+fjca1.getExtensions(certSM2.getBytes(), "1.2.156.112578.1"));
		System.out.println("********************RSA:"+fjca1.getExtensions(certRsa.getBytes(), "1.2.156.112578.1"));
		int nTimes1 = 1;
		int nTimes2 = 1;
		int nTimes3 = 1;
		// With exactly three arguments, each positive one replaces its default count of 1; a
		// non-numeric argument throws. The first count sets how often the main loop runs.
		if (args.length == 3) {
			if (Integer.parseInt(args[0]) > 0) {
				nTimes1 = Integer.parseInt(args[0]);
			}
			if (Integer.parseInt(args[1]) > 0) {
				nTimes2 = Integer.parseInt(args[1]);
			}
			if (Integer.parseInt(args[2]) > 0) {
				nTimes3 = Integer.parseInt(args[2]);
			}
		}

		byte[] byCert = null;
		byte[] byOriginalData = null;
		byte[] bySignData = null;
		byte[] byFileSignData = null;
		byte[] byEncryptData = null;

		// Appending the separator lets the file names below be joined directly to the directory
		// path.
		String strDir = new File(System.getProperty("fjca.testfiles", "d:\\testfiles\\guoshui\\")).getPath() + File.separator;
		// The order matters: index 0 is the certificate, then the data, the data signature, the
		// file signature and the op 1 ciphertext.
		String[] strFileNames = { "base.cer", "data.txt", "data_sign.txt", "file_sign.txt", "data_enc.txt" };
		byte[][] byFiles = new byte[strFileNames.length][];
		try {
			for (int k = 0; k < strFileNames.length; k++) {
				File fFile = new File(strDir + strFileNames[k]);
				long lFileLen = fFile.length();
				// A missing or empty file exits at once; other read errors are swallowed by the
				// empty catch below.
				if (lFileLen <= 0) {
					System.out.println("用户证书文件或数据文件错误");
					System.exit(0);
				}
				byFiles[k] = new byte[(int) lFileLen];
				FileInputStream inStreamFile = new FileInputStream(fFile);
				inStreamFile.read(byFiles[k]);
				inStreamFile.close();
			}
		} catch (Exception e) {
		}
		byCert = byFiles[0];
		byOriginalData = byFiles[1];
		bySignData = byFiles[2];
		byFileSignData = byFiles[3];
		byEncryptData = byFiles[4];

		int nRet = 0;
		// Error base 3000 equals the default; the server address comes from fjca.server, with a
		// built-in fallback.
		FJCAApps fjca = new FJCAApps(3000, System.getProperty("fjca.server", "192.168.1.154:7000"));
		int nQYCount = 0;
		String strCert = new String(byCert);
		String strSubject = "";
		String strSubjectCN = "";
		String strSubjectO = "";
		String strSerial = "";
		String strOriginalData = new String(byOriginalData);
		String strSignData = new String(bySignData);
		String strFileSignData = new String(byFileSignData);
		String strEncryptData = "";
		String strEncryptData2 = new String(byEncryptData);
		String strDecryptData = "";
		String strFileDecryptData = "";
		String strRandom = "";
		String strRandom2 = "";
		String strCAServerTime = "";
		String strTaxNum = "";
		String strTaxNum2 = "";
		String strHMDValidity = "";
		String strCurrentTime = "";
		String strTimeStamp = "";
		
		Date dateBegin = new Date();
		System.out.println(nTimes1 + " times began at " + dateBegin.toString());

		// Each pass prints its index over the previous one by starting with a carriage return.
		for (int i = 0; i < nTimes1; i++) {
			System.out.print("\r");
			System.out.print(i);

			byte[] bySubject = fjca.GetSubject(strCert);
			if (bySubject == null) {
				System.out.println("ERROR: GetSubject " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}
			strSubject = new String(bySubject);
			if (strSubject.length() == 0) {
				System.out.println("ERROR: GetSubject " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}

			byte[] bySubjectCN = fjca.GetSubjectCN(strCert);
			if (bySubjectCN == null) {
				System.out.println("ERROR: GetSubjectCN " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}
			strSubjectCN = new String(bySubjectCN);
			if (strSubjectCN.length() == 0) {
				System.out.println("ERROR: GetSubjectCN " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}
			
			byte[] bySubjectO = fjca.GetSubjectO(strCert);
			if (bySubjectO == null) {
				System.out.println("ERROR: GetSubjectO " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}
			strSubjectO = new String(bySubjectO);
			if (strSubjectO.length() == 0) {
				System.out.println("ERROR: GetSubjectO " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}

			// The padded serial feeds the serial-taking verify calls below.
			strSerial = fjca.getSerialFromCert(strCert);
			if (strSerial.length() == 0) {
				System.out.println("ERROR: getSerialFromCert " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}
			
			nRet = fjca.FJCA_VerifyDataWithCert(strOriginalData, strSignData,
					strCert, strSerial);
			if (nRet != 0) {
				System.out.println("ERROR: FJCA_VerifyDataWithCert " + i);
				System.out.println("FJCA_VerifyDataWithCert return: " + nRet);
				System.exit(0);
			}

			// Expects file.txt in the test directory, with its signature in file_sign.txt.
			nRet = fjca.FJCA_VerifyFileSign(strDir + "file.txt", strFileSignData, strCert,
					strSerial);
			if (nRet != 0) {
				System.out.println("ERROR: FJCA_VerifyFileSign " + i);
				System.out.println("FJCA_VerifyFileSign return: " + nRet);
				System.exit(0);
			}

			// Only checks that some ciphertext comes back; the round trip is tested with the
			// pre-made ciphertext below.
			strEncryptData = fjca.FJCA_EncryptData(strOriginalData, strCert);
			if (strEncryptData.length() == 0) {
				System.out.println("ERROR: FJCA_EncryptData " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}
					
			strDecryptData = fjca.FJCA_DecryptData(strEncryptData2);
			if (strDecryptData.length() == 0) {
				System.out.println("ERROR: FJCA_DecryptData " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}

			// Expects file_enc.txt to hold an envelope in the "<n>:<key>:<data>" form that
			// FJCA_EncryptData_Bin produces.
			strFileDecryptData = fjca.FJCA_DecryptFile(strDir + "file_enc.txt");
			if (strFileDecryptData.length() == 0) {
				System.out.println("ERROR: FJCA_DecryptFile " + i);
				System.out.println("getLastError = " + fjca.getLastError());
				System.exit(0);
			}
		}
		System.out.print("\r");
		
		Date dateEnd = new Date();
		System.out.println(nTimes1 + " times ended at " + dateEnd.toString());

		System.out.println("************************* results *************************");
		System.out.println("证书主题：" + strSubject);
		System.out.println("证书主题CN：" + strSubjectCN);
		System.out.println("证书主题O：" + strSubjectO);
		System.out.println("证书序列号：" + strSerial);
		System.out.println("FJCA_EncryptData return: " + strEncryptData);
		System.out.println("length = " + strEncryptData.length());
		System.out.println("FJCA_DecryptData return: " + strDecryptData);
		System.out.println("length = " + strDecryptData.length());
	    try {
	    	// Reports the decrypted file's length as GBK bytes, which can differ from its
	    	// character count.
	    	System.out.println("FJCA_DecryptFile: length = " + strFileDecryptData.getBytes("gbk").length);
	    } catch (Exception e) {
			System.out.println("文件解密结果错误");
			System.exit(0);
	    }
		System.out.println("***********************************************************");
		System.out.println();
	}
}
