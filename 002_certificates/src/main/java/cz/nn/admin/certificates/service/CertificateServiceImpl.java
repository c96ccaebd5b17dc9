/*
 * Encrypts uploaded certificate data into store requests and reads stored certificates back as
 * JSON. An upload is encrypted with a fresh AES-256 key and a 16-byte IV. That key, the IV and the
 * optional password are packed into a key block, which is RSA-OAEP encrypted with the master
 * public key loaded from the database. The request row is then inserted. The caller next polls the
 * result table by request id, then parses the JSON result parameters to obtain the certificate id.
 * Reads map certificate rows to CertificateJson, marking each ACTIVE or EXPIRED by date. The class
 * defaults to read-only transactions, and the two writing methods override that with their own
 * @Transactional.
 */
package cz.nn.admin.certificates.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.admin.certificates.controller.CertificateStatus;
import cz.nn.admin.certificates.dao.NetWebProxyDao;
import cz.nn.admin.certificates.dao.X509CertsDao;
import cz.nn.admin.certificates.dao.X509MasterPublicKeyDao;
import cz.nn.admin.certificates.dao.X509PublicKeysDao;
import cz.nn.admin.certificates.dao.X509StoreReqDao;
import cz.nn.admin.certificates.dao.X509StoreReqResultDao;
import cz.nn.admin.certificates.json.CertificateJson;
import cz.nn.admin.certificates.model.sub.NetWebProxy;
import cz.nn.admin.certificates.model.sub.X509Certs;
import cz.nn.admin.certificates.model.sub.X509MasterPublicKey;
import cz.nn.admin.certificates.model.sub.X509PublicKeys;
import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.admin.certificates.model.sub.X509StoreReqResult;
import cz.nn.common.enums.X509EStoreReqFormat;
import cz.nn.common.enums.X509EStoreReqType;
import cz.nn.common.enums.X509EStoreResult;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.nnmapper.exception.NoRecordException;
import cz.nn.nnmapper.exception.SaveException;
import cz.nn.validation.dto.CertId;
import cz.nn.validation.util.ValidatorHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.validation.Validator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class CertificateServiceImpl implements CertificateService {
	/**
	 * Polling deadline for waitForCertToProcess. With 500 ms between reads this allows at most 20
	 * lookups.
	 */
	private static final long WAIT_FOR_CERT_MILLIS = 10000; // 10 seconds

	private final X509StoreReqDao x509StoreReqDao;
	private final X509StoreReqResultDao x509StoreReqResultDao;
	private final X509PublicKeysDao x509PublicKeysDao;
	private final X509MasterPublicKeyDao x509MasterPublicKeyDao;
	private final X509CertsDao x509CertsDao;
	private final NetWebProxyDao netWebProxyDao;
	private final Validator validator;

	public CertificateServiceImpl(X509StoreReqDao x509StoreReqDao,
			X509StoreReqResultDao x509StoreReqResultDao,
			X509PublicKeysDao x509PublicKeysDao,
			X509MasterPublicKeyDao x509MasterPublicKeyDao,
			X509CertsDao x509CertsDao, NetWebProxyDao netWebProxyDao,
			Validator validator) {
		this.x509StoreReqDao = x509StoreReqDao;
		this.x509StoreReqResultDao = x509StoreReqResultDao;
		this.x509PublicKeysDao = x509PublicKeysDao;
		this.x509MasterPublicKeyDao = x509MasterPublicKeyDao;
		this.x509CertsDao = x509CertsDao;
		this.netWebProxyDao = netWebProxyDao;
		this.validator = validator;
	}

	/**
	 * Runs in a write transaction and is retried on SaveException, with attempts and delay taken
	 * from the datasource retry properties. Each attempt generates a new key and IV because both
	 * are created inside the method.
	 */
	@Override
	@Transactional
	@Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = "retryLogger")
	public X509StoreReq uploadCertificateTransaction(
			byte[] certificateRawBytes, String certPassword)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeyException,
			InvalidKeySpecException, NoSuchProviderException {
		// Registers the provider named "BC", which extractPublicKey requests by name.
		// Security.addProvider returns -1 and changes nothing if that provider is already
		// installed, so repeated uploads do not stack copies.
		Security.addProvider(new BouncyCastleProvider());
		SecretKey certEncryptKey = genarateCertificateEncryptionKey(256);
		IvParameterSpec ivParameterSpec = generateIv();

		X509StoreReq x509StoreReq = new X509StoreReq();
		x509StoreReq.setType(X509EStoreReqType.CERT.getCode());
		X509EStoreReqFormat format;
		// Only the two certificate headers decide the format. Any other content, including binary
		// data, is labelled PKCS12.
		if (isPem(certificateRawBytes)) {
			format = X509EStoreReqFormat.PEM;
		} else {
			format = X509EStoreReqFormat.PKCS12;
		}
		x509StoreReq.setFormat(format.getCode());
		// The stored data is only the AES ciphertext. The key and IV needed to decrypt it travel
		// solely inside the RSA-encrypted key block.
		x509StoreReq.setData(encryptCert(certificateRawBytes, certEncryptKey,
				ivParameterSpec));
		byte[] keyBlock = new byte[0];
		try {
			keyBlock = compileKeyBlock(certEncryptKey, ivParameterSpec,
					certPassword);
		} catch (IOException e) {
			// Never happens
			e.printStackTrace();
		}
		// Without a password the block is 4+2+2+32+16 = 56 bytes. A password adds its length plus
		// one terminator byte, so "secret" gives 63 bytes.
		byte[] encryptedKeyBlock = encryptKeyBlock(keyBlock);
		x509StoreReq.setKey(encryptedKeyBlock);

		x509StoreReqDao.insert(x509StoreReq);
		return x509StoreReq;
	}

	/**
	 * Decodes as UTF-8 and searches for the headers. Binary PKCS12 bytes decode into replacement
	 * characters and contain neither header.
	 */
	private boolean isPem(byte[] certificateRawBytes) {
		String rawText = new String(certificateRawBytes,
				StandardCharsets.UTF_8);
		return rawText.contains("-----BEGIN CERTIFICATE-----")
				|| rawText.contains("-----BEGIN TRUSTED CERTIFICATE-----");
	}

	/**
	 * Jackson throws JsonProcessingException on malformed result JSON, and that exception
	 * propagates to the controller.
	 */
	@Override
	public CertStoreResultJson validateCertResult(
			X509StoreReqResult x509StoreReqResult)
			throws JsonProcessingException {
		// A missing result or missing result parameters gives 422 "Not processed certificate".
		if (x509StoreReqResult == null
				|| x509StoreReqResult.getResultpars() == null) {
			throw new AxisErrorException(new AxisErrorResponse(
					"Not processed certificate", HttpStatus.UNPROCESSABLE_ENTITY));
		}
		ObjectMapper mapper = new ObjectMapper();
		CertStoreResultJson certStoreResultJson = mapper
				.readerFor(CertStoreResultJson.class)
				.readValue(x509StoreReqResult.getResultpars());
		// Parsed JSON without a certificate id is rejected with 422. The result enum is added as a
		// STATE parameter error so the client sees the processing state.
		if (certStoreResultJson == null
				|| certStoreResultJson.getCertId() == null) {
			AxisErrorResponse axisErrorResponse = new AxisErrorResponse(
					"Returned certificate status " + x509StoreReqResult.getResultEnum(), HttpStatus.UNPROCESSABLE_ENTITY);
			axisErrorResponse.getError().addParameterError("STATE", x509StoreReqResult.getResultEnum().toString());
			throw new AxisErrorException(axisErrorResponse);
		}
		return certStoreResultJson;
	}

	/**
	 * Unlike getCertificateValidated, no validation runs here.
	 */
	public CertificateJson getCertificate(Integer id) {
		return transformToJson(x509CertsDao.get(id));
	}

	/**
	 * Wraps the id in a CertId and runs the bean validator over it through ValidatorHelper before
	 * the row is read.
	 */
	public CertificateJson getCertificateValidated(Integer id) {
		CertId certId = new CertId();
		certId.setCertId(id);
		ValidatorHelper<CertId> validatorHelper = new ValidatorHelper<CertId>(validator);
		validatorHelper.validate(certId);
		return transformToJson(x509CertsDao.get(id));
	}

	@Override
	public CertificateJson getActiveCertificate() {
		// The active certificate is the tlscertid of the NetWebProxy row with id 1. Null is
		// returned when that row or its certificate id is absent, or when the certificate row is
		// missing.
		NetWebProxy netWebProxy = netWebProxyDao.get(1);
		if (netWebProxy != null && netWebProxy.getTlscertid() != null) {
			try {
				return transformToJson(x509CertsDao.get(netWebProxy.getTlscertid()));
			} catch (NoRecordException e) {
				// the certificate row is gone
			}
		}
		return null;
	}

	/**
	 * Deletes the certificate, then walks up the issuer chain. For example, leaf 7 is issued by 3,
	 * and 3 is self-issued (issuerid 3). Deleting 7 leaves only 3 under issuer 3, which is
	 * self-issued, so 3 is deleted too. The recursion stops at 3 because its issuerid equals its
	 * own id.
	 */
	@Override
	@Transactional
	public void deleteCertificate(int id) {
		// The row is read before deletion so its issuer id is still known afterwards.
		X509Certs cert = x509CertsDao.get(id);
		x509CertsDao.delete(id);
		if (cert.getIssuerid() != null
				&& cert.getIssuerid().intValue() != cert.getId()
						.intValue()) {
			List<X509Certs> sameIssuerCerts = x509CertsDao
					.findByIssuerId(cert.getIssuerid());
			// The issuer is removed only when no certificate names it as issuer, or the sole one
			// left is the issuer itself.
			if (sameIssuerCerts.isEmpty()
					|| (sameIssuerCerts.size() == 1 && sameIssuerCerts.get(0)
							.getId().intValue() == sameIssuerCerts.get(0)
							.getIssuerid().intValue())) {
				deleteCertificate(cert.getIssuerid());
			}
		}
	}

	/**
	 * Sleeps before each read, so the first lookup happens after 500 ms. Any lookup exception
	 * counts as "not stored yet" and polling continues. A non-OK result stops polling at once with
	 * 422 and a STATE parameter. Reaching the deadline without a row gives 408, and an interrupt
	 * becomes a RuntimeException.
	 */
	@Override
	public X509StoreReqResult waitForCertToProcess(X509StoreReq x509StoreReq) {
		X509StoreReqResult x509StoreReqResult = null;
		long start = System.currentTimeMillis();
		while (true) {
			if ((System.currentTimeMillis() - start) >= WAIT_FOR_CERT_MILLIS) {
				break;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new RuntimeException("Interrupted");
			}
			try {
				x509StoreReqResult = x509StoreReqResultDao
						.get(x509StoreReq.getId());
			} catch (NoRecordException e) {
				// result not stored yet, poll again
			} catch (Exception e) {
				// ignored, poll again
			}
			if (x509StoreReqResult == null) {
				continue;
			} else {
				if (x509StoreReqResult.getResultEnum() != X509EStoreResult.OK) {
					AxisErrorResponse axisErrorResponse = new AxisErrorResponse(
							"Returned certificate status " + x509StoreReqResult.getResultEnum(), HttpStatus.UNPROCESSABLE_ENTITY);
					axisErrorResponse.getError().addParameterError("STATE", x509StoreReqResult.getResultEnum().toString());
					throw new AxisErrorException(axisErrorResponse);
				}
				break;
			}
		}
		if (x509StoreReqResult == null) {
			throw new AxisErrorException(new AxisErrorResponse(
					"Not processed certificate", HttpStatus.REQUEST_TIMEOUT));
		} else {
			return x509StoreReqResult;
		}
	}

	@Override
	public List<CertificateJson> getCertificates() {
		List<X509Certs> x509Certs = x509CertsDao.getAll();
		// Stream.toList returns an unmodifiable list.
		return x509Certs.stream().map(this::transformToJson).toList();
	}

	/**
	 * The numeric id becomes a string and validto is cut to a date. EXPIRED applies only when that
	 * date is strictly before today, so a certificate valid to today, or one with no validto, is
	 * ACTIVE.
	 */
	private CertificateJson transformToJson(X509Certs x509Certs) {
		CertificateJson result = new CertificateJson();
		result.setName(x509Certs.getDescr());
		result.setId(x509Certs.getId() == null ? null
				: ("" + x509Certs.getId()));
		result.setValidTo(
				x509Certs.getValidto() == null ? null
						: x509Certs.getValidto().toLocalDate());
		LocalDate today = LocalDate.now();
		if (result.getValidTo() != null && result.getValidTo().isBefore(today)) {
			result.setStatus(CertificateStatus.EXPIRED);
		} else {
			result.setStatus(CertificateStatus.ACTIVE);
		}
		return result;
	}

	private static final byte[] HEX_ARRAY = "0123456789ABCDEF"
			.getBytes(StandardCharsets.US_ASCII);

	/**
	 * Each byte becomes two uppercase hex characters. The & 0xFF keeps negative bytes from
	 * producing negative indexes. For 0xAF, v = 175, 175 >>> 4 = 10 gives 'A', and 175 & 0x0F = 15
	 * gives 'F'.
	 */
	public static String bytesToHex(byte[] bytes) {
		byte[] hexChars = new byte[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars, StandardCharsets.UTF_8);
	}

	/**
	 * Resolves the master key in three steps: master row id 1, then its keyid, then that public
	 * key row's data. Encrypting with OAEP means each call yields different ciphertext for the
	 * same key block.
	 */
	private byte[] encryptKeyBlock(byte[] keyBlock)
			throws NoSuchPaddingException, NoSuchAlgorithmException,
			IllegalBlockSizeException, BadPaddingException, InvalidKeyException,
			InvalidKeySpecException, NoSuchProviderException {
		X509MasterPublicKey x509MasterPublicKey = x509MasterPublicKeyDao
				.get(1);
		X509PublicKeys x509PublicKeys = x509PublicKeysDao
				.get(x509MasterPublicKey.getKeyid());
		PublicKey masterKey = extractPublicKey(x509PublicKeys.getData());

		Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, masterKey);
		return cipher.doFinal(keyBlock);
	}

	/**
	 * Layout is the 4 fixed bytes, version, cipher type, the raw AES key bytes (32 for AES-256)
	 * and the 16-byte IV. When a password is given, its US-ASCII bytes follow with a single 0
	 * terminator. With no password the block simply ends after the IV.
	 */
	private byte[] compileKeyBlock(SecretKey certEncryptKey,
			IvParameterSpec ivParameterSpec, String certPassword)
			throws IOException {
		byte[] magic = new byte[] { 0x78, 0x56, 0x34, 0x12 };
		byte[] version = new byte[] { 0x01, 0x00 };
		byte[] cypherType = new byte[] { 0x01, 0x00 };

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(magic);
		outputStream.write(version);
		outputStream.write(cypherType);
		outputStream.write(certEncryptKey.getEncoded());
		outputStream.write(ivParameterSpec.getIV());
		if (certPassword != null) {
			outputStream.write(certPassword.getBytes(StandardCharsets.US_ASCII));
			byte[] pwdEnd = new byte[] { 0x00 };
			outputStream.write(pwdEnd);
		}
		return outputStream.toByteArray();
	}

	/**
	 * Expects DER SubjectPublicKeyInfo bytes. The "BC" provider must already be registered, which
	 * uploadCertificateTransaction does, or getInstance throws NoSuchProviderException.
	 */
	private PublicKey extractPublicKey(byte[] data)
			throws NoSuchAlgorithmException, InvalidKeySpecException,
			NoSuchProviderException {
		KeyFactory kf = KeyFactory.getInstance("RSA", "BC");
		return kf.generatePublic(new X509EncodedKeySpec(data));
	}

	/**
	 * n is the key size in bits, so 256 yields a 32-byte key.
	 */
	private SecretKey genarateCertificateEncryptionKey(int n)
			throws NoSuchAlgorithmException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(n);
		SecretKey key = keyGenerator.generateKey();
		return key;
	}

	/**
	 * With PKCS5 padding the output is the next multiple of 16 above the input length. A 2900-byte
	 * input becomes 2912 bytes, and an exact 2896 still gains a full block, also giving 2912.
	 */
	private byte[] encryptCert(byte[] certificateRawBytes,
			SecretKey certEncryptKey, IvParameterSpec ivParameterSpec) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
		String algorithm = "AES/CBC/PKCS5Padding";
		byte[] cipherText = encrypt(algorithm, certificateRawBytes,
				certEncryptKey, ivParameterSpec);
		return cipherText;
	}

	/**
	 * Uses whatever provider the JCA picks for the transformation string. The key and IV must suit
	 * that algorithm, or init throws.
	 */
	public static byte[] encrypt(String algorithm, byte[] input, SecretKey key,
			IvParameterSpec iv) throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidAlgorithmParameterException,
			InvalidKeyException, BadPaddingException,
			IllegalBlockSizeException {

		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] cipherText = cipher.doFinal(input);
		return cipherText;
	}

	/**
	 * Sixteen bytes matches the AES block size that CBC needs. Each upload gets its own IV from
	 * SecureRandom.
	 */
	public static IvParameterSpec generateIv() {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return new IvParameterSpec(iv);
	}

}
