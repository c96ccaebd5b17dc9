/*
 * Drives the certificate endpoints through MockMvc with a bearer token, then checks both the JSON
 * answers and the x509_certs and net_web_proxy rows behind them. The upload tests build real
 * material on the fly: selfSigned signs a DER TBS structure with a fresh RSA key, pemFile wraps
 * DER in PEM armour, and pkcs12 packs key and certificate into a password-protected store. The
 * list, delete and active tests instead insert rows directly with insertCert. They tag each
 * description with a random UUID so that queries match only their own rows among those left by
 * other tests. Tests that repoint the proxy's TLS certificate put the previous value back in a
 * finally block.
 */
package com.dortedex.aam.admin.certificates;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dortedex.aam.admin.ApiTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Certificates: upload through the certificate store stand-in, list, delete with
 * the issuer chain, and the active web TLS certificate.
 */
class CertificateApiTest extends ApiTestBase {

    /**
     * Base path; upload, delete by id and the active certificate hang below it.
     */
    private static final String URL = "/webapi/v1/certificates";

    @Test
    void uploadStoresCertificateWithItsKey() throws Exception {
        // The random suffix keeps the CN unique across runs, so the name assertion and any lookup
        // by descr hit only this certificate.
        String cn = "c1-" + UUID.randomUUID();
        KeyPair keys = rsaKeys();
        X509Certificate cert = selfSigned(cn, keys, Instant.now().plus(Duration.ofDays(30)));

        // Certificate and key go as two PEM parts under the same "files" field. An RSA private
        // key's getEncoded yields PKCS#8, which matches the "PRIVATE KEY" label.
        MvcResult result = mvc.perform(multipart(URL + "/upload")
                        .file(pemFile("cert.pem", "CERTIFICATE", cert.getEncoded()))
                        .file(pemFile("key.pem", "PRIVATE KEY", keys.getPrivate().getEncoded()))
                        .header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value(cn))
                .andExpect(jsonPath("$.status").value("ACTIVE"))
                .andReturn();

        // Reading the id with asText and then parsing it works whether the JSON carries the id as
        // a number or as a string.
        int id = Integer.parseInt(json.readTree(result.getResponse().getContentAsString()).path("id").asText());
        // haskey true shows that the uploaded key was stored with the certificate and not dropped.
        assertThat(jdbc.queryForObject("select haskey from x509_certs where id = ?", Boolean.class, id)).isTrue();
    }

    @Test
    void uploadReadsPkcs12WithItsPasswordAndRefusesAWrongOne() throws Exception {
        String cn = "c1-p12-" + UUID.randomUUID();
        KeyPair keys = rsaKeys();
        // One key pair both signs the certificate and goes into the PKCS#12 entry, so key and
        // certificate belong together.
        byte[] p12 = pkcs12(keys.getPrivate(), selfSigned(cn, keys, Instant.now().plus(Duration.ofDays(30))), "secret");

        // The content type is null, and the password travels as a form parameter beside the file
        // part.
        mvc.perform(multipart(URL + "/upload").file(new MockMultipartFile("files", "server.p12", null, p12))
                        .param("password", "secret").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value(cn));
        // The very same bytes with the wrong password must end in 422 and not in a server error.
        mvc.perform(multipart(URL + "/upload").file(new MockMultipartFile("files", "server.p12", null, p12))
                        .param("password", "wrong").header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isUnprocessableEntity());
    }

    @Test
    void uploadRefusesUnreadableFilesAndCertificatesWithoutKey() throws Exception {
        // Plain text under a .pem name cannot be parsed and is answered with 422.
        mvc.perform(multipart(URL + "/upload")
                        .file(new MockMultipartFile("files", "broken.pem", null, "not a certificate".getBytes(StandardCharsets.US_ASCII)))
                        .header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isUnprocessableEntity());

        // the store keeps a certificate without key; the server deletes it again and refuses
        String cn = "c1-nokey-" + UUID.randomUUID();
        // Signed with a throwaway key pair whose private half is never uploaded.
        X509Certificate cert = selfSigned(cn, rsaKeys(), Instant.now().plus(Duration.ofDays(30)));
        mvc.perform(multipart(URL + "/upload").file(pemFile("cert.pem", "CERTIFICATE", cert.getEncoded()))
                        .header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isUnprocessableEntity());
        // Counting by descr = cn shows that the row stored for the keyless certificate was removed
        // again.
        assertThat(jdbc.queryForObject("select count(*) from x509_certs where descr = ?", Integer.class, cn)).isZero();

        // The same valid DER bytes under a .txt name are refused with 415 instead of 422.
        mvc.perform(multipart(URL + "/upload")
                        .file(new MockMultipartFile("files", "cert.txt", null, cert.getEncoded()))
                        .header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isUnsupportedMediaType());
    }

    @Test
    void listShowsCertificatesWithTheirValidity() throws Exception {
        String valid = "c2-valid-" + UUID.randomUUID();
        String expired = "c2-expired-" + UUID.randomUUID();
        // validto 10 days ahead versus 10 days back; the status in the list must come from validto
        // compared with now.
        int validId = insertCert(valid, LocalDateTime.now().plusDays(10), null, true);
        int expiredId = insertCert(expired, LocalDateTime.now().minusDays(10), null, true);

        JsonNode list = json.readTree(mvc.perform(get(URL).header(HttpHeaders.AUTHORIZATION, bearer()))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());

        // statusOf searches the whole list, because rows from other tests are listed too.
        assertThat(statusOf(list, validId)).isEqualTo("ACTIVE");
        assertThat(statusOf(list, expiredId)).isEqualTo("EXPIRED");
    }

    @Test
    void deleteRemovesTheIssuerOnlyWhenNoCertificateUsesIt() throws Exception {
        String tag = UUID.randomUUID().toString();
        // The CA row has no key, and the update below sets its issuerid to its own id, so it is
        // self-issued.
        int ca = insertCert("c2-ca-" + tag, LocalDateTime.now().plusDays(100), null, false);
        jdbc.update("update x509_certs set issuerid = id where id = ?", ca);
        int first = insertCert("c2-first-" + tag, LocalDateTime.now().plusDays(30), ca, true);
        int second = insertCert("c2-second-" + tag, LocalDateTime.now().plusDays(30), ca, true);

        mvc.perform(delete(URL + "/" + first).header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isNoContent());
        // After the first leaf goes, the CA stays because the second leaf still names it as
        // issuer; ordering by id gives ca before second.
        assertThat(ids(tag)).containsExactly(ca, second);

        mvc.perform(delete(URL + "/" + second).header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isNoContent());
        // Deleting the last certificate that uses the CA takes the CA with it, so no row carries
        // the tag any more.
        assertThat(ids(tag)).isEmpty();

        // The second leaf is already gone, so a repeated delete answers 404.
        mvc.perform(delete(URL + "/" + second).header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isNotFound());
    }

    @Test
    void activeCertificateIsTheOneOfTheWebProxy() throws Exception {
        String cn = "c3-" + UUID.randomUUID();
        int id = insertCert(cn, LocalDateTime.now().plusDays(30), null, true);
        // Row 1 of net_web_proxy holds the active TLS certificate id; it is saved here so that the
        // finally block can restore it.
        Integer before = jdbc.queryForObject("select tlscertid from net_web_proxy where id = 1", Integer.class);
        try {
            jdbc.update("update net_web_proxy set tlscertid = ? where id = 1", id);
            // /active returns the certificate that tlscertid points at, with the id compared as a
            // string.
            mvc.perform(get(URL + "/active").header(HttpHeaders.AUTHORIZATION, bearer()))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.id").value(String.valueOf(id)))
                    .andExpect(jsonPath("$.name").value(cn));

            // With no certificate set, /active still answers 200 but with an empty body, not 404.
            jdbc.update("update net_web_proxy set tlscertid = null where id = 1");
            String body = mvc.perform(get(URL + "/active").header(HttpHeaders.AUTHORIZATION, bearer()))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            assertThat(body).isEmpty();
        } finally {
            // Runs even when an assertion fails, so later tests see the original proxy setting.
            jdbc.update("update net_web_proxy set tlscertid = ? where id = 1", before);
        }
    }

    @Test
    void activeCertificateIsEmptyOnceItWasDeleted() throws Exception {
        int id = insertCert("c3-gone-" + UUID.randomUUID(), LocalDateTime.now().plusDays(30), null, true);
        Integer before = jdbc.queryForObject("select tlscertid from net_web_proxy where id = 1", Integer.class);
        try {
            jdbc.update("update net_web_proxy set tlscertid = ? where id = 1", id);
            // The certificate referenced by the proxy is deleted. Afterwards /active must be
            // empty, whether the reference was cleared or just points nowhere.
            mvc.perform(delete(URL + "/" + id).header(HttpHeaders.AUTHORIZATION, bearer())).andExpect(status().isNoContent());
            String body = mvc.perform(get(URL + "/active").header(HttpHeaders.AUTHORIZATION, bearer()))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
            assertThat(body).isEmpty();
        } finally {
            jdbc.update("update net_web_proxy set tlscertid = ? where id = 1", before);
        }
    }

    // ---------------------------------------------------------------- data

    /**
     * A row as the certificate store writes it.
     */
    private int insertCert(String descr, LocalDateTime validTo, Integer issuerId, boolean hasKey) {
        // "returning id" hands back the generated key in the same statement. A null issuerId
        // leaves the row without an issuer, and validto alone decides expiry.
        return jdbc.queryForObject("insert into x509_certs (descr, validto, issuerid, haskey) values (?, ?, ?, ?) returning id",
                Integer.class, descr, validTo, issuerId, hasKey);
    }

    private List<Integer> ids(String tag) {
        // The leading "%" matches every descr that ends in the tag; all rows of the delete test
        // end in the same UUID.
        return jdbc.queryForList("select id from x509_certs where descr like ? order by id", Integer.class, "%" + tag);
    }

    /**
     * Yields null when the id is missing from the list, so the caller's isEqualTo fails on null
     * rather than on a wrong status.
     */
    private static String statusOf(JsonNode list, int id) {
        for (JsonNode cert : list) {
            if (String.valueOf(id).equals(cert.path("id").asText())) {
                return cert.path("status").asText();
            }
        }
        return null;
    }

    private static KeyPair rsaKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // 2048-bit keys; each call generates a new pair.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A self-signed SHA256withRSA certificate with subject CN=cn.
     */
    private static X509Certificate selfSigned(String cn, KeyPair keys, Instant notAfter) throws Exception {
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        X500Name name = new X500Name("CN=" + cn);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        // nanoTime gives distinct serials for certificates made one after another in a run.
        generator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
        generator.setIssuer(name);
        generator.setSubject(name);
        // notBefore lies a day in the past, so the certificate already counts as valid when it is
        // uploaded.
        generator.setStartDate(new Time(Date.from(Instant.now().minus(Duration.ofDays(1)))));
        generator.setEndDate(new Time(Date.from(notAfter)));
        // The algorithm inside the TBS must equal the outer one added below; X.509 requires the
        // two to match.
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        // The signature covers exactly the DER encoding of the TBS structure.
        signature.update(tbs.getEncoded(ASN1Encoding.DER));
        // An X.509 certificate is SEQUENCE { tbsCertificate, signatureAlgorithm, signatureValue
        // BIT STRING }, built here in that order.
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signature.sign()));
        // Parsing the DER through the JCA factory yields a standard X509Certificate for getEncoded
        // and the key store.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(new DERSequence(certificate).getEncoded(ASN1Encoding.DER)));
    }

    private static MockMultipartFile pemFile(String fileName, String type, byte[] der) {
        // The MIME encoder breaks Base64 into 64-character lines joined by \n, as PEM expects;
        // type fills the BEGIN and END labels.
        String pem = "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
        // Named "files" like every upload part here, with a null content type so that the server
        // sees only the file name.
        return new MockMultipartFile("files", fileName, null, pem.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] pkcs12(PrivateKey key, X509Certificate cert, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty key store; setKeyEntry would fail on a store that
        // was never loaded.
        store.load(null, null);
        // Alias "server". The same password protects the key entry here and the whole store when
        // it is written below.
        store.setKeyEntry("server", key, password.toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return out.toByteArray();
    }
}
