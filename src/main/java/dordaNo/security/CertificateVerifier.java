package dordaNo.security;

import app.init.AppContext;
import app.strings.StringDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Expansion on TLS-style validation, to allow verification of a
 * certificate chain outside of a connection.
 */
public class CertificateVerifier {

	/**
	 * Verify a certificate, which is a collection of one or more encoded
	 * certs.  The list should include the entire certificate chain, which
	 * must be trusted by the system's trusted roots.
	 *
	 * @param in An array of bytes constituting the certificates
	 * @return true if the certificate is valid, false otherwise
	 */
	public static boolean verifyCertificateBytes(byte[] in) {
		// Passing null as the trusted stream means the system trust roots decide.
		BufferedInputStream bais =
				new BufferedInputStream(new ByteArrayInputStream(in));
		boolean result = verifyCertificateStreams(bais, null);
		try {
			// The result is already computed, so a close failure is only printed and does not
			// change it.
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The cached system X509TrustManager.
	 */
	private static X509TrustManager x509TrustManager = null;

	/**
	 * Get a TrustManager, using either the given trusted certificate or
	 * the system ones.
	 *
	 * @param trusted A certificate to trust instead of the system ones, or
	 *         null
	 * @return An X509TrustManager that can be used to determine validity.
	 *         The cached system one is returned if none could be made for
	 *         the given certificate.
	 */
	private static X509TrustManager getTrustManager(X509Certificate trusted) {
		// The system manager is built only on first use; a trusted certificate always gets a fresh
		// manager and never replaces the cached one.
		if (x509TrustManager == null || trusted != null) {
			try {
				TrustManagerFactory tmf =
						TrustManagerFactory.getInstance(
								TrustManagerFactory.getDefaultAlgorithm());

				KeyStore keyStore = null;

				if (trusted != null) {
					keyStore =
							KeyStore.getInstance(KeyStore.getDefaultType());
					// Loading with null creates an empty key store, which must happen before an
					// entry can be set.
					keyStore.load(null, null);

					keyStore.setCertificateEntry("ca", trusted);
				}

				// A null key store makes the factory use the system's default trusted roots.
				tmf.init(keyStore);

				TrustManager[] tm = tmf.getTrustManagers();

				for (TrustManager aTm : tm) {
					if (aTm instanceof X509TrustManager) {
						// A manager for a trusted certificate is returned without caching, so
						// later system lookups are unaffected.
						if (trusted != null) {
							return (X509TrustManager) aTm;
						} else {
							x509TrustManager = (X509TrustManager) aTm;
							break;
						}
					}
				}
			} catch (NoSuchAlgorithmException | KeyStoreException
					| CertificateException | IOException e) {
			}
		}

		// After a failed build, or for the system case, this is the cached system manager.
		return x509TrustManager;
	}

	/**
	 * The name of this class
	 */
	private static final String getClassName() {
		return CertificateVerifier.class.getName();
	}

	/**
	 * Certificate's file name in assets
	 */
	private static String getCertificateAssetName() {
		return StringDecoder.decode("J42J");
	}

	/**
	 * Internal check for whether the certificate is currently usable.
	 *
	 * @param certs The list of X.509 certs used
	 */
	private static void checkCertificateValidity(X509Certificate[] certs)
			throws CertificateNotYetValidException,
			CertificateExpiredException {
		// Throws on the first certificate that is expired or not yet valid at the current time.
		for (X509Certificate cert : certs) {
			cert.checkValidity();
		}
	}

	/**
	 * Get the auth type passed to the trust manager for the certificate.
	 *
	 * @param cert The certificate
	 * @return The auth type
	 */
	private static String getAuthType(X509Certificate cert) {
		return StringDecoder.decode("J42x");
	}

	/**
	 * Verify the certificate chain as valid, using the TrustManager.  This
	 * is used internally once the individual certificates have been parsed.
	 *
	 * @param certs The list of X.509 certificates
	 * @param trustedCert A certificate to trust instead of the system ones,
	 *         or null
	 */
	private static void verifyCertificateChain(X509Certificate[] certs,
	                                           X509Certificate trustedCert)
			throws CertificateException {

		// certs[0] is read below, and checkServerTrusted needs at least one certificate.
		if (certs.length == 0) {
			// Bail out if there are no certificates
			throw new CertificateException(StringDecoder.decode("J42X"));
		}

		// certs[0] is treated as the leaf, so the chain must be ordered from leaf toward root.
		getTrustManager(trustedCert)
				.checkServerTrusted(certs, getAuthType(certs[0]));
	}

	/**
	 * Verify the streams with encoded certificates.  This is where the heart
	 * of the actual work occurs.  The list should include the entire
	 * certificate chain, as noted in
	 * {@link CertificateVerifier#verifyCertificateBytes(byte[])}.  Optionally
	 * include a certificate to trust instead of the system ones.
	 *
	 * @param certs The list of certificates
	 * @param trustedStream The stream for a certificate to trust, or null
	 * @return true if the certificate chain is valid, false otherwise
	 */
	private static boolean verifyCertificateStreams(InputStream certs,
	                                                InputStream trustedStream) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// Every encoded certificate in the stream is parsed, in order; the first becomes the
			// leaf.
			Collection<? extends Certificate> parsedCerts =
					cf.generateCertificates(certs);

			X509Certificate[] certsList =
					parsedCerts.toArray(new X509Certificate[parsedCerts.size()]);

			// Dates are checked before trust, so an expired certificate fails even when its chain
			// is trusted.
			checkCertificateValidity(certsList);

			X509Certificate trustedCert = null;

			if (trustedStream != null) {
				// This certificate replaces the system roots for this check only.
				trustedCert = (X509Certificate) cf.generateCertificate(trustedStream);
			}
			verifyCertificateChain(certsList, trustedCert);

			return true;
		} catch (CertificateException e) {
			e.getCause();
			return false;
		}
	}

	/**
	 * Verifies the chain in the given file against the certificate bundled in the app's assets
	 * instead of the system roots. Returns false when the file or asset cannot be opened or read.
	 */
	public static boolean verifyCertificateFile(String fileName) {
		boolean result = false;
		try (BufferedInputStream bais =
				     new BufferedInputStream(new FileInputStream(fileName));
		     InputStream trustedCert = AppContext.get().getAssets()
				     .open(getCertificateAssetName())) {
			result = verifyCertificateStreams(bais, trustedCert);
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return result;
	}
}
