/*
 * Verifier checks a payload against a JSON array of signatures. Root signer keys are added with
 * addSigner and certificates with addCertificate, and verify uses them to check the signatures.
 * Each test builds a new Verifier with trusting(). The tests show that the fixed payload and
 * signature pass, that a changed payload fails, and that adding one more root signer makes the
 * same data fail.
 */
package com.welvatro.preload.lib;

import static org.junit.Assert.*;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifierTest {
	// a root public key (DER), a certificate the root signed, and that certificate's SHA256withRSA signature over PAYLOAD
	static final String ROOT_DER = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1XzcFNRYvjFGtW6wUjNxpqChdcO2dSFvwCvuXzuFwy5q91LklOO2MYRVxmgYCSvAvps8GlMOvSIfIxlgiHBWQoZ7MBUpjUAVWiYB3Gvi+bp5/xigojSbF6mVcyaQi+MEhOgr4RakOR9dy2XeEkpMa4HqGBo4MLspUsPPeTNJbtjx52fXKsR8YcrvD6mgELPdKpULbjAL6VSLEkriIxmLrELVy5zn/M4k7FmYWuKli/FcroSKkUtjsTtYiIq/+o+3iK20n7Xyxm4oR4809LxUTBGU78Ey9UV4CvKREFpOf0HCgcQsydIZ8luLLRaqbybfvk+F0JbyOHFY+3S8zdKzxQIDAQAB";
	static final String CERT = "MIICszCCAZsCFDredtD98EHtEsawa0ANsDytRBNkMA0GCSqGSIb3DQEBCwUAMBQxEjAQBgNVBAMMCVRlc3QgUm9vdDAgFw0yNjEyMTYxNDA1MjFaGA8yMTI2MTEyMjE0MDUyMVowFjEUMBIGA1UEAwwLVGVzdCBTaWduZXIwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQCvNzxSr/+a45MyzNQLJx43+3eBuKNCWGwg5j727M9Whh4Ui1jVf5aPcvkqckLdFVAWoG4G4EWRPBa4/fybbHhTieYTHCaWaZDbY5mko6UGVVNCdPzx32GaTqxYLhlvsAzeseRjVuGu7m7Ovi88Zi7Fa2SAoofZCYC6g8RoGEFDqX2p1xvXsTTUuR6zIIYALNoKVKm6UENJ9mu9tpssp9DC2kjqF+6fYH1liJS1YPNXLF/db0ZTPAyZaMrW+aXDogJXY9RopgyB2sONCssMptd1JILD1agKo8sEi31zuf0RCYR3skDApCoQaMyR/mfyX9kjbL10NM5Wxg9qNSTbbALFAgMBAAEwDQYJKoZIhvcNAQELBQADggEBAEGMufTEuhNx0DvpIL+IHlKFR2e3vheS0ViivEMxzmnsRCOko8AnKkisNlXIilLe67UoaijJlDRZvAY9lp8LwBelt2l+d/4O8/nrBg1HrOHrj/3OUvR8dKiKZRihHW6dVyPmjVRKN6XpWXjvRoL08jVPzRbDTATVM+NBH2pfxUHm5Jr8B3zxrv2yinPuw6txeRv2xXPESPDNMtt82BareN/m6CH/31KjMcfw102RwDC+lO800ZPetfMJ6Mf2W0dgv+NmVtPgwnafgrotak/Xu5M+DGTkQ7m6FKvjkpTKCWxrXRPAF/9v7Ks0UHVV6Sc+GXY3SxXsAg7995t+K4X0MAs=";
	static final String PAYLOAD = "eyJ2ZXJzaW9uIjoyfQ=="; // {"version":2}
	static final String SIG = "X2WxoX97MD//EKBeHfLCx1LHzysHkozm3ZZoQjHshgkao1em3jOzlnzf+p79cv06oR1Z3lGDeoYZ6z2e6eNIuQ/mdYnKgi+PV1McHnoemIIPUywVvg12jJa/9RrElj4l3ZKg4M1a6mmphsFQVfSh9qy/lO2E0HLjWEI7M3v6Zs/blcOTa+wNuOqNNYAn8ZkeEn76ddnfZOOuP3I1HfTqd1WZSWsW29cEnxbMzcZSKsrW1mhxi0giIpC+lhsG3japV/cS9l7i0RBlKkvVhmjmPdBJqNw44JREbrVikx3uwQhjdEn80V7Js9U3kkFpTu1qd6PuYdqzmpeZm6w3O5Ymlg==";

	/**
	 * Decodes the base64 DER into a stream and parses it as an RSA public key.
	 */
	static PublicKey root() {
		return Verifier.publicKeyFromFile(new ByteArrayInputStream(Base64.decode(ROOT_DER, Base64.DEFAULT)), "RSA");
	}

	/**
	 * Returns a new Verifier that trusts the root key and holds the one certificate.
	 */
	static Verifier trusting() {
		Verifier v = new Verifier();
		v.addSigner(root());
		v.addCertificate(Verifier.certificateFromBase64(CERT));
		return v;
	}

	@Test
	public void rootSignedCertificateVerifiesPayload() {
		assertTrue(trusting().verify(PAYLOAD, new JSONArray().put(SIG)));
	}

	@Test
	public void alteredDataFails() {
		// One extra character is enough for the signature no longer to match.
		assertFalse(trusting().verify(PAYLOAD + "x", new JSONArray().put(SIG)));
	}

	@Test
	public void everyRootSignerMustBeAccountedFor() throws Exception {
		Verifier v = trusting();
		// A freshly generated key has signed none of the certificates given. With it registered as
		// a root signer, the same payload and signature that passed before are refused.
		v.addSigner(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
		assertFalse(v.verify(PAYLOAD, new JSONArray().put(SIG)));
	}
}
