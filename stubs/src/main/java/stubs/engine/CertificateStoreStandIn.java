// Stand-in for the outside audio engine (its certificate store), which is not part of this program.
package stubs.engine;

import cz.nn.common.enums.X509EStoreReqFormat;
import cz.nn.common.enums.X509EStoreReqType;
import cz.nn.common.enums.X509EStoreResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Answers certificate store requests (x509_store_req) as the engine does: decrypts the key block
 * with the private half of the master key pair (RSA-OAEP), then the upload with the AES key and IV
 * it holds, reads the certificates and the private key (PEM or PKCS12 with the password of the
 * block), stores the certificates in x509_certs and writes x509_store_req_result: OK with
 * {"certId":id} of the certificate that has the key (or the end certificate when there is no key),
 * ERROR when the upload cannot be read. Each request is answered once, in its own transaction.
 */
@Component
@ConditionalOnProperty(name = "engine.standin.enabled", havingValue = "true")
public class CertificateStoreStandIn {

    private static final Logger log = LoggerFactory.getLogger(CertificateStoreStandIn.class);

    /**
     * PKCS#8 (base64 DER) private half of the master key whose public half the schema seeds into
     * x509_public_keys. Test key material of this stand-in only.
     */
    private static final String MASTER_PRIVATE_KEY =
            "MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKYwggSiAgEAAoIBAQDOGFsq1swPTOf8"
            + "BRZSTIx5XjYx59Cz68rYjbTs4QyTUFvpALjSIpCQvbMmt048ocUpxq8TWUQS1K0n"
            + "vXYZAC7gYxO34FpWni20083r8+w+vX2Y9bMw/fXtHNLVj581fkadPTw+FeX9t7oZ"
            + "hxDZPc8XBIA5cBKtUlTXGs7vi1V5f62xoYPfqBX1ItZyFuhIUlDQNqXkZaFm3DtQ"
            + "4NonDw5NJ11rNWEdiJpYqB02vCX4SPZvmjpdxGBpq1nsW/lIglectyTtygLSqp1i"
            + "4Xf+tIVTPpt8+wJdbiGCOHSnR/id5+uhh+KHBHMjGZuVH0ssVkfjGxAup2nkzXfH"
            + "0edv7jJTAgMBAAECggEAAy0ETqGW7TXVFCDR8LyF16Lx69mNV907N+FEvfe6O8gb"
            + "unhZelqwM2kw8KV94T8buWKUTq4fKrked/cAvsh7CgsmaFZFN7UVS2zBU7CWqq4J"
            + "2IirIiCi7Wxc+8Ll6ngCx46ET9XPjWLYGjRm611H95KJFUy0UcZrt0R0luPLRX8a"
            + "mZI/MXJZ8cAnYEwCzP1cFpjQDICBg74lvzjWrBpSvKcJ70TKhl8yEhV7PNcZ+CyQ"
            + "e+aotBOF2Em4x4oBjJvLC0tPnq/Zs1+svGQnp4tGDGnVTG0IycCkx/lvnpUy+BKq"
            + "VSFaeYBZ6v1SAYR/W0GesQaCJ0WlexRXTkRvdwF1KQKBgQDvckku8yPpMSdh5OGN"
            + "KIUJQRPRxTdtmx0ttR/dXFK+3kAX02XmTyJvTdWliMBkpM9kcj7vouNs3XNEdsLR"
            + "hCrRbnNUMPLr8nVs6plUJI7i/WL1q8qRRxTMDx6bjjEaaKiYQJWKuSNdnGyjjd/f"
            + "FBFQ+MwlHhfs3Ew3F/nvwbJ8awKBgQDcV9IEI1xAnQVvnvs7LyxlDRHiQ0n7DWjx"
            + "71vSJPQ4Xyr1AalbOxC0qtzhZ648P/KSZ250ZRdE3V6sX0T5X991LLrgU+2TvTT7"
            + "7g5ILXZScEBBSw8hKkPnwn1lMoj56+3gud/puYrxca1MrzwopxeG4ugIJR5eGdAR"
            + "Dc1WjTkbuQKBgELtQMNctnbhhE56eQjJgJXbmLyTUTDToE48SBHJUl+DI4sFTYAY"
            + "MlnF+adxF8WJw2YiALFeaA7vvt4uC7ogJQ+wvY+UtvF4LZYp5H1+UmnjxRtBzzbY"
            + "FVoMB9QW5GarRiR4ONQzd00dAcidSSvDIivtvrHJPYq48JydmQCItWjNAoGACCPC"
            + "YV7BCK4ERmRUGZKbjDwYXghoUjrjlpRmCvRMhUyWtKhUDke3TUVGlZkT6avfFSN3"
            + "BBu76VJYLfvy+1dcVOLLIIBZNWz26RuZMXdkeJUm+oKAU5RRH92ibjuYrcrWZcfY"
            + "CrVM+bBeW4fZrBLIHraBJdPhNE61zft5i2n6IxkCgYBJKEiNBzZOOxBrOwWY1Uq0"
            + "55+FsJJuyXu39K7j03CBY2JUtUFiVOP+119/VtDfRBqjSPea9fOb/EJbSWVzJ/Xy"
            + "khGJT+l1Zsmjbl5peRO9iJgFGzsjxn/BII76V0n79nTVa4TOFEnttUzqlMv/serJ"
            + "T/W+or1oyBOHsxHTfQcotQ==";

    private static final byte[] MAGIC = {0x78, 0x56, 0x34, 0x12};
    private static final int AES_KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;
    private static final int BLOCK_HEADER_LENGTH = 8;

    private final NamedParameterJdbcTemplate jdbc;
    private final TransactionTemplate transaction;

    public CertificateStoreStandIn(NamedParameterJdbcTemplate jdbc, PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(transactionManager);
    }

    @Scheduled(fixedDelay = 500)
    public void answerRequests() {
        try {
            while (Boolean.TRUE.equals(transaction.execute(status -> answerNext()))) {
                // one request per transaction
            }
        } catch (RuntimeException e) {
            log.warn("Certificate store stand-in: request not answered", e);
        }
    }

    /**
     * Answers the oldest request without a result; false when there is none.
     */
    private boolean answerNext() {
        List<Map<String, Object>> rows = jdbc.queryForList("select r.id, r.type, r.format, r.data, r.key from x509_store_req r"
                + " where not exists (select 1 from x509_store_req_result s where s.id = r.id)"
                + " order by r.id limit 1 for update of r skip locked", Collections.emptyMap());
        if (rows.isEmpty()) {
            return false;
        }
        Map<String, Object> row = rows.get(0);
        Integer requestId = ((Number) row.get("id")).intValue();
        Integer certId = null;
        try {
            certId = store(row);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            log.info("Certificate store stand-in: request {} refused: {}", requestId, e.toString());
        }
        MapSqlParameterSource result = new MapSqlParameterSource("id", requestId);
        if (certId != null) {
            result.addValue("result", X509EStoreResult.OK.getCode()).addValue("resultpars", "{\"certId\":" + certId + "}");
        } else {
            result.addValue("result", X509EStoreResult.ERROR.getCode()).addValue("resultpars", null);
        }
        jdbc.update("insert into x509_store_req_result (id, result, resultpars) values (:id, :result, :resultpars)", result);
        return true;
    }

    /**
     * Stores the certificates of the request and gives the id of the one to report.
     */
    private Integer store(Map<String, Object> row) throws GeneralSecurityException, IOException {
        if (!Integer.valueOf(X509EStoreReqType.CERT.getCode()).equals(row.get("type"))) {
            throw new IllegalArgumentException("unknown request type " + row.get("type"));
        }
        byte[] block = decryptKeyBlock((byte[]) row.get("key"));
        if (block.length < BLOCK_HEADER_LENGTH + AES_KEY_LENGTH + IV_LENGTH
                || !Arrays.equals(Arrays.copyOf(block, MAGIC.length), MAGIC)) {
            throw new IllegalArgumentException("bad key block");
        }
        int ivStart = BLOCK_HEADER_LENGTH + AES_KEY_LENGTH;
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(block, BLOCK_HEADER_LENGTH, AES_KEY_LENGTH, "AES"),
                new IvParameterSpec(block, ivStart, IV_LENGTH));
        byte[] upload = aes.doFinal((byte[]) row.get("data"));
        char[] password = password(block, ivStart + IV_LENGTH);

        List<X509Certificate> certs = new ArrayList<>();
        PrivateKey key;
        if (Integer.valueOf(X509EStoreReqFormat.PEM.getCode()).equals(row.get("format"))) {
            key = readPem(upload, certs);
        } else if (Integer.valueOf(X509EStoreReqFormat.PKCS12.getCode()).equals(row.get("format"))) {
            key = readPkcs12(upload, password, certs);
        } else {
            throw new IllegalArgumentException("unknown format " + row.get("format"));
        }
        if (certs.isEmpty()) {
            throw new IllegalArgumentException("no certificate");
        }
        X509Certificate reported = key != null ? certs.stream().filter(c -> matches(c, key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("the key belongs to no certificate"))
                : certs.stream().filter(c -> certs.stream().noneMatch(o -> o != c && issued(c, o))).findFirst().orElse(certs.get(0));

        Map<X509Certificate, Integer> ids = new HashMap<>();
        for (X509Certificate cert : certs) {
            ids.put(cert, jdbc.queryForObject("insert into x509_certs (descr, validto, haskey) values (:descr, :validto, :haskey) returning id",
                    new MapSqlParameterSource("descr", name(cert))
                            .addValue("validto", LocalDateTime.ofInstant(cert.getNotAfter().toInstant(), ZoneId.systemDefault()))
                            .addValue("haskey", cert == reported && key != null), Integer.class));
        }
        for (X509Certificate cert : certs) {
            certs.stream().filter(issuer -> issued(issuer, cert)).findFirst().ifPresent(issuer -> jdbc.update(
                    "update x509_certs set issuerid = :issuerid where id = :id",
                    new MapSqlParameterSource("issuerid", ids.get(issuer)).addValue("id", ids.get(cert))));
        }
        return ids.get(reported);
    }

    private static byte[] decryptKeyBlock(byte[] encrypted) throws GeneralSecurityException {
        PrivateKey masterKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(MASTER_PRIVATE_KEY)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, masterKey);
        return rsa.doFinal(encrypted);
    }

    /**
     * The ASCII password after the IV up to its 0x00 end; null when the block has none.
     */
    private static char[] password(byte[] block, int start) {
        if (block.length <= start) {
            return null;
        }
        int end = start;
        while (end < block.length && block[end] != 0) {
            end++;
        }
        return new String(block, start, end - start, StandardCharsets.US_ASCII).toCharArray();
    }

    /**
     * Adds the certificates to certs and gives the private key (unencrypted PKCS#8, PKCS#1 RSA or
     * SEC1 EC), or null.
     */
    private static PrivateKey readPem(byte[] upload, List<X509Certificate> certs) throws GeneralSecurityException, IOException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        PrivateKey key = null;
        try (PemReader reader = new PemReader(new InputStreamReader(new ByteArrayInputStream(upload), StandardCharsets.US_ASCII))) {
            PemObject pem;
            while ((pem = reader.readPemObject()) != null) {
                switch (pem.getType()) {
                    case "CERTIFICATE", "TRUSTED CERTIFICATE" -> {
                        Certificate cert = factory.generateCertificate(new ByteArrayInputStream(pem.getContent()));
                        if (!certs.contains(cert)) {
                            certs.add((X509Certificate) cert);
                        }
                    }
                    case "PRIVATE KEY" -> key = privateKey(PrivateKeyInfo.getInstance(pem.getContent()));
                    case "RSA PRIVATE KEY" -> key = privateKey(new PrivateKeyInfo(new AlgorithmIdentifier(
                            PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE), RSAPrivateKey.getInstance(pem.getContent())));
                    case "EC PRIVATE KEY" -> {
                        ECPrivateKey ec = ECPrivateKey.getInstance(pem.getContent());
                        key = privateKey(new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,
                                ec.getParametersObject()), ec));
                    }
                    default -> throw new IllegalArgumentException("unsupported PEM object " + pem.getType());
                }
            }
        }
        return key;
    }

    private static PrivateKey privateKey(PrivateKeyInfo info) throws GeneralSecurityException, IOException {
        String algorithm = PKCSObjectIdentifiers.rsaEncryption.equals(info.getPrivateKeyAlgorithm().getAlgorithm()) ? "RSA" : "EC";
        return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(info.getEncoded()));
    }

    /**
     * Adds the certificates to certs (the key's chain first) and gives the first private key, or
     * null. A wrong password fails here.
     */
    private static PrivateKey readPkcs12(byte[] upload, char[] password, List<X509Certificate> certs)
            throws GeneralSecurityException, IOException {
        char[] storePassword = password == null ? new char[0] : password;
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(upload), storePassword);
        PrivateKey key = null;
        for (String alias : Collections.list(store.aliases())) {
            if (key == null && store.isKeyEntry(alias)) {
                Key entry = store.getKey(alias, storePassword);
                if (entry instanceof PrivateKey privateKey) {
                    key = privateKey;
                    for (Certificate cert : store.getCertificateChain(alias)) {
                        certs.add((X509Certificate) cert);
                    }
                }
            }
        }
        for (String alias : Collections.list(store.aliases())) {
            Certificate cert = store.getCertificate(alias);
            if (store.isCertificateEntry(alias) && !certs.contains(cert)) {
                certs.add((X509Certificate) cert);
            }
        }
        return key;
    }

    /**
     * True when the key signs what the certificate's public key verifies.
     */
    private static boolean matches(X509Certificate cert, PrivateKey key) {
        try {
            byte[] probe = "certificate store".getBytes(StandardCharsets.US_ASCII);
            String algorithm = "EC".equals(key.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + key.getAlgorithm();
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(cert.getPublicKey());
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * True when issuer signed cert (a self-signed certificate is its own issuer).
     */
    private static boolean issued(X509Certificate issuer, X509Certificate cert) {
        if (!issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * The subject's common name, or the whole subject when it has none.
     */
    private static String name(X509Certificate cert) {
        String subject = cert.getSubjectX500Principal().getName();
        try {
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            // the whole subject then
        }
        return subject;
    }
}
