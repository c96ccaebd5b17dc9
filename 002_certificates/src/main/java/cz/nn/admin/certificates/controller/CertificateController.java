/*
 * REST endpoints under /webapi/v1/certificates that list, upload, delete and return the active
 * certificate, all by delegating to CertificateService. Upload runs as one chain: check the file
 * count, join the files into one byte array, and store an encrypted request. The service then
 * polls for the processing result, parses the new certificate id from it and loads that
 * certificate. Every step signals failure with AxisErrorException. If the last load fails, the
 * freshly stored certificate is deleted before the error is rethrown, so a rejected upload does
 * not stay in the list.
 */
package cz.nn.admin.certificates.controller;

import cz.nn.admin.certificates.json.CertificateJson;
import cz.nn.admin.certificates.model.sub.X509StoreReq;
import cz.nn.admin.certificates.model.sub.X509StoreReqResult;
import cz.nn.admin.certificates.service.CertStoreResultJson;
import cz.nn.admin.certificates.service.CertificateService;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.validation.annotation.CertExistsAndHasPrivateKey;
import com.dortedex.aam.admin.validation.annotation.MultipartFiles;

import java.io.ByteArrayOutputStream;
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
import javax.validation.Valid;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/webapi/v1/certificates")
@Validated
public class CertificateController {

    private static final Logger log = LoggerFactory.getLogger(CertificateController.class);

    @Autowired
    private CertificateService certificateService;

    /**
     * Takes either one file holding both certificate and key, or two files; the optional password
     * is passed unchanged into the encrypted key block. Each service call throws
     * AxisErrorException on its own failure, so a certId is read only after the request was
     * stored, processed with an OK result and parsed.
     */
    @PostMapping(value = "upload")
    public CertificateJson uploadCertificate(@RequestParam("files") @MultipartFiles(max = 2, supportedSuffixes = {"cert", "crt", "key", "pem", "pfx", "p12"}) MultipartFile[] file, @RequestParam(value = "password", required = false) String password) throws IOException,
            InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, CertificateException,
            InvalidKeyException,
            InvalidKeySpecException, NoSuchAlgorithmException, BadPaddingException, InvalidCipherTextException, NoSuchProviderException {
        validateFiles(file);
        X509StoreReq x509StoreReq = certificateService.uploadCertificateTransaction(joinFiles(file), password);
        X509StoreReqResult x509StoreReqResult = certificateService.waitForCertToProcess(x509StoreReq);
        CertStoreResultJson certStoreResultJson = certificateService.validateCertResult(x509StoreReqResult);
        Integer certId = certStoreResultJson.getCertId();
        // The certificate row already exists at this point. Deleting it when loading throws
        // AxisErrorException keeps a rejected upload out of the table, and rethrowing the same
        // exception gives the client the load error.
        try {
            CertificateJson result = loadCertificate(certId);
            return result;
        } catch (AxisErrorException aex) {
            certificateService.deleteCertificate(certId);
            throw aex;
        }
    }

    /**
     * Reads the row through getCertificateValidated, which validates the id in a CertId wrapper
     * before reading it.
     */
    public CertificateJson loadCertificate(@Valid @CertExistsAndHasPrivateKey Integer certId) {
        return certificateService.getCertificateValidated(certId);
    }

    @GetMapping
    public List<CertificateJson> getCertificates() {
        return certificateService.getCertificates();
    }

    /**
     * Requires validateFiles to have run first, because an empty array would fail on file[0] and a
     * third file would be ignored. Two files are concatenated in array order: a 1200-byte
     * certificate followed by a 1700-byte key gives 2900 bytes, whose format the service detects
     * from content.
     */
    private byte[] joinFiles(MultipartFile[] file) throws IOException {
        if (file.length == 1) {
            return file[0].getBytes();
        } else {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write(file[0].getBytes());
            outputStream.write(file[1].getBytes());
            return outputStream.toByteArray();
        }
    }

    /**
     * Rejects zero files or more than two with 422, matching the two-file limit declared on the
     * upload parameter.
     */
    private void validateFiles(MultipartFile[] file) {
        if (file.length < 1 || file.length > 2) {
            throw new AxisErrorException(new AxisErrorResponse("Upload certificate allows only to upload one file with certificate with key or 2 files certificate and key.", HttpStatus.UNPROCESSABLE_ENTITY));
        }
    }

    /**
     * Responds 204. The service may also remove the issuer certificate once nothing else refers to
     * it.
     */
    @DeleteMapping(value = "{certificateId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteCertificate(@PathVariable Integer certificateId) {
        certificateService.deleteCertificate(certificateId);
    }

    /**
     * The body may be null when no certificate is configured as active or its row no longer
     * exists.
     */
    @GetMapping("active")
    public CertificateJson getActiveCertificate() {
        return certificateService.getActiveCertificate();
    }

}
