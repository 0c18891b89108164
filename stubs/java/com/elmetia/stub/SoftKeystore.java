/*
 * Stand-in for the Android Keystore, which Robolectric lacks: a software JCA provider named
 * "AndroidKeyStore" with a KeyStore and an EC KeyPairGenerator that takes a KeyGenParameterSpec
 * and keeps the generated pair, in memory, under the spec's alias, and an AES KeyGenerator that
 * does the same with a secret key. install() adds it once.
 */
package com.elmetia.stub;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.*;

public final class SoftKeystore extends Provider {
    /**
     * Keys live only in these static maps for the life of the JVM, and engineStore and engineLoad
     * do nothing. The Android Keystore instead keeps keys in the system across processes.
     */
    static final Map<String, KeyPair> keys = Collections.synchronizedMap(new LinkedHashMap<>());
    static final Map<String, javax.crypto.SecretKey> secrets = Collections.synchronizedMap(new LinkedHashMap<>());

    SoftKeystore() {
        super("AndroidKeyStore", "1.0", "software stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Adds the provider, last in the list, unless one of that name is there. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new SoftKeystore());
    }

    static final class Cert extends Certificate {
        final PublicKey key;
        Cert(PublicKey key) { super("X.509"); this.key = key; }
        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String provider) { }
        @Override public String toString() { return "SoftKeystore certificate " + key; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        String alias;
        AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        @Override public void initialize(int keysize, SecureRandom random) { throw new InvalidParameterException("needs a KeyGenParameterSpec"); }

        @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                Object c = spec.getClass().getMethod("getAlgorithmParameterSpec").invoke(spec);
                if (c != null) curve = (AlgorithmParameterSpec) c;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(curve);
                KeyPair kp = g.generateKeyPair();
                keys.put(alias, kp);
                return kp;
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class AesGenerator extends javax.crypto.KeyGeneratorSpi {
        String alias;
        @Override protected void engineInit(SecureRandom random) { throw new InvalidParameterException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new InvalidParameterException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }
        @Override protected javax.crypto.SecretKey engineGenerateKey() {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            // The key is a plain SecretKeySpec whose getEncoded returns its raw bytes, and the
            // spec's purposes and key size are ignored. Android Keystore keys return null from
            // getEncoded and enforce their spec.
            javax.crypto.SecretKey k = new javax.crypto.spec.SecretKeySpec(b, "AES");
            secrets.put(alias, k);
            return k;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { if (secrets.containsKey(alias)) return secrets.get(alias); KeyPair k = keys.get(alias); return k == null ? null : k.getPrivate(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[]{c}; }
        @Override public Certificate engineGetCertificate(String alias) { KeyPair k = keys.get(alias); return k == null ? null : new Cert(k.getPublic()); }
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof PrivateKey p) || chain == null || chain.length == 0) throw new KeyStoreException("needs a private key and its certificate");
            keys.put(alias, new KeyPair(chain[0].getPublicKey(), p));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("not supported"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("not supported"); }
        /**
         * Delete, aliases, contains, size and getEntry look only at key pairs. An AES key from
         * AesGenerator is therefore invisible to them and survives deleteEntry, unlike in the
         * Android Keystore, which handles secret keys in all of these.
         */
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(keys.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            synchronized (keys) {
                for (Map.Entry<String, KeyPair> e : keys.entrySet()) if (e.getValue().getPublic().equals(cert.getPublicKey())) return e.getKey();
            }
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            KeyPair k = keys.get(alias);
            return k == null ? null : new KeyStore.PrivateKeyEntry(k.getPrivate(), new Certificate[]{new Cert(k.getPublic())});
        }
    }
}
