/*
 * Checks that an X.509 certificate was signed by a given public key by verifying the certificate's
 * own signature over its to-be-signed bytes. Success is signalled by returning normally, and any
 * failure surfaces as one of the declared exceptions.
 */
package com.valreVel.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public final class CertVerifier {

    public static void verify(X509Certificate cert, PublicKey signer) 
        throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
               CertificateEncodingException
    {
        // The algorithm comes from the certificate itself; an unsupported name throws
        // NoSuchAlgorithmException here.
        Signature sig = Signature.getInstance(cert.getSigAlgName());
        sig.initVerify(signer);
        byte[] tbsCertificate = cert.getTBSCertificate();
        sig.update(tbsCertificate, 0, tbsCertificate.length);
        // A mismatch is reported as an exception rather than a return value.
        if (!sig.verify(cert.getSignature())) {
            throw new SignatureException("Signature was not verified");
        }
    }
}
