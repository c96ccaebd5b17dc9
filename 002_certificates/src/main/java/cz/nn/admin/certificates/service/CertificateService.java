/*
 * Contract for certificate management used by the REST controller: reading certificates as JSON,
 * finding the active one, deleting, and the upload sequence. An upload calls
 * uploadCertificateTransaction to store the request, then waitForCertToProcess to obtain its
 * result, then validateCertResult to pull the new certificate id out of that result.
 */
package cz.nn.admin.certificates.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import cz.nn.admin.certificates.json.CertificateJson;
import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.admin.certificates.model.sub.X509StoreReqResult;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.bouncycastle.crypto.InvalidCipherTextException;

public interface CertificateService {

    CertificateJson getCertificate(Integer id);

    CertificateJson getCertificateValidated(Integer id);

    CertificateJson getActiveCertificate();

    void deleteCertificate(int id);

    CertStoreResultJson validateCertResult(X509StoreReqResult x509StoreReqResult) throws JsonProcessingException;

    /**
     * Stores the raw upload bytes in encrypted form and returns the stored request, whose id is
     * the key that waitForCertToProcess polls on.
     */
    X509StoreReq uploadCertificateTransaction(byte[] certificateRawBytes, String certPassword) throws NoSuchPaddingException, NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException, IOException, CertificateException, InvalidCipherTextException, NoSuchProviderException;

    X509StoreReqResult waitForCertToProcess(X509StoreReq x509StoreReq);

    List<CertificateJson> getCertificates();

}
