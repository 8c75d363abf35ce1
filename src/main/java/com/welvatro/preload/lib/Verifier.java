/*
 * Checks detached SHA256withRSA signatures over a file or string, given as Base64 strings, and
 * requires that every registered root key has signed at least one certificate whose key validated
 * one of them. Callers fill the shared instance `inst` with certificates (addCertificate) and root
 * keys (addSigner). The verify overloads turn a JSONArray into a string list and all end in the
 * File/list overload. A string payload is first written to a temp file, so the same streaming
 * check applies. Errors are caught and reported as false rather than thrown.
 */
package com.welvatro.preload.lib;

import android.util.Base64;
import android.util.Base64InputStream;

import com.welvatro.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.json.JSONArray;

public class Verifier {
	private static final String LOG_ID = "Verifier";

	// The default signing algorithm
    private static final String SIG_ALGORITHM = "SHA256withRSA";
    
    /**
     * Process-wide instance; the certificate and signer sets below persist across verify calls
     * until changed through the methods here.
     */
    public static final Verifier inst = new Verifier();

    // Sets of trusted keys and certificates                                                                          
    private Collection<PublicKey> _rootSigners = new HashSet<PublicKey>();
    /**
     * Each certificate's public key is tried against every signature; root signers are the keys
     * that must have signed those certificates.
     */
    private Collection<Certificate> _certificates = new HashSet<Certificate>();
    
    public void addCertificate(Certificate certificate) {
    	_certificates.add(certificate);
    }
    
    /**
     * After this, verify can only return true when no root signers are registered.
     */
    public void deleteCertificate() {
    	_certificates.clear();
    }
    
    public void deleteCertificate(Certificate certificate) {
    	_certificates.remove(certificate);    	
    }
    
    public void addSigner(PublicKey pubkey) {
    	_rootSigners.add(pubkey);    	
    }
    
    public int countSigners() {
    	return _rootSigners.size();
    }
    
    /**
     * Decodes the Base64 text while the X.509 factory reads it; returns null instead of throwing
     * on any decode or parse error.
     */
    public static Certificate certificateFromBase64(String data) {
    	Certificate cert = null;
    	try {
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		Base64InputStream bis = new Base64InputStream( new StringBufferInputStream(data), Base64.DEFAULT);
    		cert = cf.generateCertificate(bis);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return cert;    	
    }
    
    /**
     * Treats the stream's bytes as an X.509-encoded public key for the named KeyFactory algorithm;
     * returns null on any failure.
     */
    public static PublicKey publicKeyFromFile(InputStream is, String algorithm) {
    	PublicKey publickey = null;
    	try {
            byte[] key = new byte[is.available()];
            is.read(key);
            is.close();
            X509EncodedKeySpec pubkeySpec = new X509EncodedKeySpec(key);
            KeyFactory kf = KeyFactory.getInstance(algorithm);
            publickey = kf.generatePublic(pubkeySpec);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return publickey;
    }
    
    /**
     * `sig` must already be initialized for verification; only positive read counts are fed, and
     * the loop ends when read reports -1.
     */
    private boolean verifySignature(Signature sig, File file, byte[] signature_blob) throws Exception {
        FileInputStream fis = new FileInputStream(file);
        byte[] data = new byte[1024];
        int len = 0;
        do {        	
            len = fis.read(data, 0, data.length);
            if (len > 0) {
            	sig.update(data, 0, len);
            }
        } while (len != -1);         
        fis.close();

        return sig.verify(signature_blob);
        
    }
    
    /**
     * FileWriter uses the platform default charset, so the bytes checked are that encoding of
     * `data`; absent array entries come back as null and are skipped.
     */
    public boolean verify(String data, JSONArray signatures) {
    	boolean status = false;    	
    	File tmpfile = null;
    	try {
    		tmpfile = File.createTempFile("cm_verify", "tmp");
    		FileWriter fw = new FileWriter(tmpfile);
    		fw.write(data);
    		fw.close();    		
        	ArrayList<String> sigs = new ArrayList<String>();
        	for (int i = 0; i < signatures.length(); i++) {
        		String s = signatures.optString(i, null);
        		if (s != null) { sigs.add(s); }
        	}    
        	status = verify(tmpfile, sigs);    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			if (tmpfile != null) {
    				// Runs whether verification succeeded or threw, so no temp copy is left
    				// behind.
    				tmpfile.delete();
    			}
    		} catch (Exception e){}
    	}
    	return status;
    }

    public boolean verify(File datafile, JSONArray signatures) {
    	boolean status = false;
    	try {
    	ArrayList<String> sigs = new ArrayList<String>();
    	for (int i = 0; i < signatures.length(); i++) {
    		String s = signatures.optString(i, null);
    		if (s != null) { sigs.add(s); }
    	}
    	status = verify(datafile, sigs);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return status;
    }
    
    /**
     * Example: roots R1 and R2, certificates C1 (signed by R1) and C2 (signed by R2), signatures
     * S1 and S2. S1 validates under C1, R1 verifies C1, so R1 is found; S2 validates under C2, so
     * R2 is found, and the result is true. With only S1 supplied, R2 is never found and the result
     * is false.
     */
    public boolean verify(File datafile, ArrayList<String> signatures) {
        HashSet<PublicKey> found = new HashSet<PublicKey>();
        try {
            for (String sig_str : signatures) {
                // Malformed Base64 throws out to the outer catch, so the whole call returns false.
                byte[] decoded = Base64.decode(sig_str, Base64.DEFAULT);
                for (Certificate cert : _certificates){
                	try {
	                    PublicKey key = cert.getPublicKey();
	                    // A fresh Signature per certificate, since each key needs its own
	                    // initVerify.
	                    Signature sig = Signature.getInstance(SIG_ALGORITHM);
	                    sig.initVerify(key);
	                    boolean status = verifySignature(sig, datafile, decoded);
	                    if (!status) {
	                    	Log.w(LOG_ID, "signature NG: " + sig_str + ", " + datafile);
	                    } else {
	                    	Log.i(LOG_ID, "signature OK: " + sig_str + ", " + datafile);
	                    	// Verify the certificate against each root signer.
	                    	for (PublicKey root_pub : _rootSigners) {
	                    		try {
	                    			cert.verify(root_pub);	                    	
	                    			found.add(root_pub);
	                    			Log.i(LOG_ID, "pk OK for cert");
	                    		} catch (Exception e2) {
	                    			Log.i(LOG_ID, "pk NG for cert: " + e2.toString());
	                    		}
	                    	}	                    
	                    }
                	} catch (Exception e1) {	              
                		// A failure with one certificate, such as an unreadable file or an
                		// unsuitable key, skips only that certificate.
                		e1.printStackTrace();                		
                	}
                }
            }
            /* All accounted for? */
            boolean status = true;
            // With no root signers registered, this loop is empty and the result is true.
            for (PublicKey pk : _rootSigners){
                if (!found.contains(pk)){
                	Log.i(LOG_ID, "file: " + datafile.toString() + " is missing signature for root signer: " + pk.toString());
                    status = false;
                }
            }
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
