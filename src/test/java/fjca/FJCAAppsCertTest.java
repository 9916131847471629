/*
 * Checks the certificate jobs of FJCAApps that parse a base64 certificate locally: subject fields
 * as Strings and as GBK bytes, validity times, serial numbers, an extension looked up by OID,
 * local random values, and the error codes that bad input leaves behind. getLastError reports the
 * outcome of the call just before it, so every assertion on it sits directly after the call it
 * checks. The two constants are reused by FJCAAppsServerTest, which expects both certificates to
 * be past their validity.
 */
package fjca;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.Test;

/** The certificate jobs that need no server, on the two FJCA certificates main() embeds. */
public class FJCAAppsCertTest {
	/**
	 * Plain base64 DER with no PEM lines and no line breaks; the last check of
	 * subjectAndItemsInBothForms wraps the RSA one in PEM header and footer lines to show that
	 * form is accepted too.
	 */
	static final String CERT_SM2 = "MIIEPjCCA+OgAwIBAgIQaeIAYwAAAhAAAAAAAAAAADAMBggqgRzPVQGDdQUAMGIxCzAJBgNVBAYTAkNOMRIwEAYDVQQIDAnnpo/lu7rnnIExLTArBgNVBAoMJEZ1amlhbiBEaWdpdGFsIENlcnRpZmljYXRlIEF1dGhvcml0eTEQMA4GA1UEAwwHRkpDQVNNMjAeFw0xMzA3MjQxNjAwMDBaFw0xNDA3MjUxNTU5NTlaMGgxCzAJBgNVBAYTAkNOMRIwEAYDVQQIDAnnpo/lu7rnnIExEjAQBgNVBAcMCeemj+W3nuW4gjEdMBsGCSqGSIb3DQEJARYOeWVkYXB1QDE2My5jb20xEjAQBgNVBAMMCeWPtuWkp+WflDBZMBMGByqGSM49AgEGCCqBHM9VAYItA0IABENgdB3BvA1ZsSp3zkJJvx/f2Sy1K3TKVWxphwZYn1MEgeD8NTFccF5hmf8ImevusYyls9LqQxRXv1L9+ZhzfR+jggJxMIICbTAMBgNVHRMEBTADAQEAMB0GA1UdJQQWMBQGCCsGAQUFBwMCBggrBgEFBQcDBDALBgNVHQ8EBAMCAMAwIgYHKoEchu9CAQQXNjAxNkAyMDU0QDAwMDAwMDM1NjIzMTMwHgYIKoEc0BQEAQEEEjM1MDcwMjE5ODEwNjExNjUxWDAfBgNVHSMEGDAWgBTTsjDt/KXoPjqubKPKT7zIDeMmdTCB0gYDVR0fBIHKMIHHMIHEoIHBoIG+hoGObGRhcDovLzIwMi4xMDkuMTk0LjIyOTozODkvQ049RkpDQVNNMixDTj1GSkNBU00yLCBPVT1DUkxEaXN0cmlidXRlUG9pbnRzLCBjPWNuP2NlcnRpZmljYXRlUmV2b2NhdGlvbkxpc3Q/YmFzZT9vYmplY3RjbGFzcz1jUkxEaXN0cmlidXRpb25Qb2ludIYraHR0cDovLzIwMi4xMDkuMTk0LjIyOS9kb3dubG9hZC9GSkNBU00yLmNybDCB1wYIKwYBBQUHAQEEgcowgccwgYsGCCsGAQUFBzAChn9sZGFwOi8vMjAyLjEwOS4xOTQuMjI5OjM4OS9DTj1GSkNBU00yLENOPUZKQ0FTTTIsIE9VPWNBQ2VydGlmaWNhdGVzLCBjPWNuP2NBQ2VydGlmaWNhdGU/YmFzZT9vYmplY3RDbGFzcz1jZXJ0aWZpY2F0aW9uQXV0aG9yaXR5MDcGCCsGAQUFBzAChitodHRwOi8vMjAyLjEwOS4xOTQuMjI5L2Rvd25sb2FkL0ZKQ0FTTTIuY2VyMB0GA1UdDgQWBBQGYCQIY5aWXVDc0m/Jd3WGPo+mCzAMBggqgRzPVQGDdQUAA0cAMEQCILh4VwMSOx888XnTvwQaV98mEtM+sJfVlf0YaZMHIcypAiAK4o7usCGFtefpDMkIVtIw8npRRxVFy4/YuUqevw8GAQ==";
	static final String CERT_RSA = "MIIE4jCCA8qgAwIBAgIQA/8AGgAABLoAAAAAAAAAADANBgkqhkiG9w0BAQUFADBcMQswCQYDVQQGEwJDTjEPMA0GA1UECAwGZnVqaWFuMS0wKwYDVQQKDCRGdWppYW4gRGlnaXRhbCBDZXJ0aWZpY2F0ZSBBdXRob3JpdHkxDTALBgNVBAMMBEZKQ0EwHhcNMTEwNjE0MTYwMDAwWhcNMTYwNTI5MTU1OTU5WjBJMQswCQYDVQQGEwJDTjESMBAGA1UECAwJ56aP5bu655yBMRIwEAYDVQQHDAnnpo/lt57luIIxEjAQBgNVBAMMCeWPtuWkp+WflDCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAp+wvD4bCuDpuLSi0E7YejNauYd7bBHn5QRofPwWl1VCHazewBXl+tbMJ/F8wkwLjhhbvgvzcX9kUSACjgDI7wL8DIsalGm4/650B319CrHY2Dk0Cti8ugtP0NPgQ9gDnYKvtwGUXOa2TUwWIVJO0MFcvConGNSLIWAuVM7/2MeMCAwEAAaOCAjUwggIxMAwGA1UdEwQFMAMBAQAwEwYDVR0lBAwwCgYIKwYBBQUHAwIwCwYDVR0PBAQDAgDoMCIGByqBHIbvQgEEFzYwMTZAMTA1NEAwMDAwMDAzNTYyMzE4MB8GA1UdIwQYMBaAFPswVRV8LYEfhdanQ3Cw0xi0dKiqMIHJBgNVHR8EgcEwgb4wgbuggbiggbWGgYhsZGFwOi8vMjAyLjEwOS4xOTQuMjI5OjM4OS9DTj1GSkNBLENOPUZKQ0EsIE9VPUNSTERpc3RyaWJ1dGVQb2ludHMsIGM9Y24/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdD9iYXNlP29iamVjdGNsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50hihodHRwOi8vMjAyLjEwOS4xOTQuMjI5L2Rvd25sb2FkL0ZKQ0EuY3JsMIHOBggrBgEFBQcBAQSBwTCBvjCBhQYIKwYBBQUHMAKGeWxkYXA6Ly8yMDIuMTA5LjE5NC4yMjk6Mzg5L0NOPUZKQ0EsQ049RkpDQSwgT1U9Y0FDZXJ0aWZpY2F0ZXMsIGM9Y24/Y0FDZXJ0aWZpY2F0ZT9iYXNlP29iamVjdENsYXNzPWNlcnRpZmljYXRpb25BdXRob3JpdHkwNAYIKwYBBQUHMAKGKGh0dHA6Ly8yMDIuMTA5LjE5NC4yMjkvZG93bmxvYWQvRkpDQS5jZXIwHQYDVR0OBBYEFI7UF+thVJ+BH/U5hiRlDN4TkeWlMA0GCSqGSIb3DQEBBQUAA4IBAQAfJeVErqj0j8vKQGcr5204mKEU+QmYOWsWdP33zi3vLLHbi9727psbpePV2rL9mdTiQSRlbx1vkrBo3SEH4ZwQN/YHZVe9n8ek678MnZKMRYqGZw0zqzZsjTXxDqFBnxBXvmaDOrkEaUSWWnytOo+nZG8gt36lxaN+p7o+WJ8viotuL5qCPFUzQ4p+JuY6Z4nCmRWfC2UV6HTqEypTc3cg5iJEUOBSBwIT/vH2yTEpfQ3dSdb+DPMNu+gaawAZvPWtZz3LzIHidwas1/AgP1AH/bITNU1MeFRcrriAve5auzdjah5Dgd/grRnQrOv7YkLpST9Wq2GcfC2wtfZUYHcb";

	/**
	 * JUnit 4 builds a new test object for each test method, so this instance is not shared, but
	 * the static error base changed in errorPaths is shared and must be put back.
	 */
	private FJCAApps fjca = new FJCAApps();

	@Test
	public void subjectAndItemsInBothForms() throws Exception {
		// The subject comes back as short attribute names joined by commas with no spaces, with
		// non-ASCII values as plain Java text rather than escapes.
		assertEquals("C=CN,ST=福建省,L=福州市,E=yedapu@163.com,CN=叶大埔", fjca.getSubject(CERT_SM2));
		assertEquals("叶大埔", fjca.getSubjectCN(CERT_RSA));
		// A successful getter leaves SUCCESS as the last error.
		assertEquals(FJCAApps.SUCCESS, fjca.getLastError());
		// Getters whose names start with a capital letter return the same text as GBK bytes, so
		// each must equal its lower-case String twin encoded in GBK.
		assertArrayEquals(fjca.getSubject(CERT_RSA).getBytes("gbk"), fjca.GetSubject(CERT_RSA));
		assertArrayEquals("叶大埔".getBytes("gbk"), fjca.GetSubjectCN(CERT_SM2));
		// A PEM body with newlines around the base64 must give the same CN as the bare base64.
		String strPem = "-----BEGIN CERTIFICATE-----\n" + CERT_RSA + "\n-----END CERTIFICATE-----";
		assertEquals("叶大埔", fjca.getSubjectCN(strPem));
	}

	@Test
	public void validityAndSerial() {
		// The expected times hold only in UTC, so the JVM-wide default zone is pinned and restored
		// in finally; otherwise the change would leak into every later test.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// Times use slashes between date parts and a 24-hour clock.
			assertEquals("2013/07/24 16:00:00", fjca.getNotBeforeFromCert(CERT_SM2));
			assertEquals("2014/07/25 15:59:59", fjca.getNotAfterFromCert(CERT_SM2));
		} finally {
			TimeZone.setDefault(zone);
		}
		// Serials are upper-case hex padded to 32 digits: the RSA one keeps its leading 0, which
		// BigInteger.toString(16) alone would drop.
		assertEquals("69E20063000002100000000000000000", fjca.getSerialFromCert(CERT_SM2));
		assertEquals("03FF001A000004BA0000000000000000", fjca.getSerialFromCert(CERT_RSA));
	}

	@Test
	public void extensionByOid() {
		// This getter takes the bytes of the base64 text, not DER, and returns the extension's
		// value as text.
		assertEquals("6016@2054@0000003562313", fjca.getExtensions(CERT_SM2.getBytes(), "1.2.156.112578.1"));
		// An OID the certificate does not carry gives an empty String, not null.
		assertEquals("", fjca.getExtensions(CERT_SM2.getBytes(), "1.2.3.4"));
	}

	@Test
	public void localRandom() {
		String strRandom = fjca.FJCA_GenRandom2();
		// The pattern fits exactly 16 bytes: five full 3-byte groups make 20 characters, and the
		// last byte makes 2 more plus the two padding signs, 24 in all.
		assertTrue(strRandom, strRandom.matches("[A-Za-z0-9+/]{22}=="));
		// Two calls differing shows the value is not fixed; a chance collision has odds of about
		// one in 2^128.
		assertNotEquals(strRandom, fjca.FJCA_GenRandom2());
	}

	@Test
	public void errorPaths() {
		// Empty or null input is a parameter error, while text that is not a certificate is a
		// certificate error; String getters then give "" and byte getters give null.
		assertEquals("", fjca.getSubjectCN(""));
		assertEquals(FJCAApps.ERR_PARAMETER, fjca.getLastError());
		assertEquals("", fjca.getSerialFromCert(null));
		assertEquals(FJCAApps.ERR_PARAMETER, fjca.getLastError());
		assertNull(fjca.GetSubject("no certificate"));
		assertEquals(FJCAApps.ERR_CERT, fjca.getLastError());
		assertEquals("", fjca.getNotAfterFromCert("no certificate"));
		assertEquals(FJCAApps.ERR_CERT, fjca.getLastError());
		// The SM2 subject checked above has no O attribute, and a missing attribute is reported
		// with the same ERR_CERT as unparsable text.
		assertEquals("", fjca.getSubjectO(CERT_SM2));
		assertEquals(FJCAApps.ERR_CERT, fjca.getLastError());
		assertNull(fjca.GetSubjectO(CERT_RSA));
		assertEquals(FJCAApps.ERR_CERT, fjca.getLastError());
		try {
			// Codes are the static base plus an offset: with base 5000 the parameter error is
			// 5005, so ERR_PARAMETER is base plus 5. The base is reset to 3000 in finally, because
			// the ERR_ constants compared in other tests are taken under that base.
			FJCAApps.setErrorBase(5000);
			fjca.getSubjectCN("");
			assertEquals(5005, fjca.getLastError());
		} finally {
			FJCAApps.setErrorBase(3000);
		}
	}
}
