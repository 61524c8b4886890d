/*
 * Loads a Java KeyStore from a file and reads a small password file into a char array, so the
 * password can be passed to loadKeyStore as its third argument.
 */
package com.oracle.sgd.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;

/**
 * Basic helpers to interact with Java KeyStores
 *
 */
public class KeyTools {

    /**
     * Upper bound in bytes, compared against File.length() before any read.
     */
    public final static int MAX_PASSWORDFILE_SIZE = 1024;

    /**
     * Any load failure (unknown type, unreadable file, bad certificate, wrong password) is
     * rethrown as a KeyStoreException with the cause attached, so callers catch one type; the
     * input stream is closed once load returns.
     */
    public final static KeyStore loadKeyStore(final String keyStoreType, final String keyStoreFileName, final char[] keyStorePassword) throws KeyStoreException {
        try {
            final KeyStore aKeyStore = KeyStore.getInstance(keyStoreType);
            try (final FileInputStream aKeyStoreInputStream = new FileInputStream(keyStoreFileName)) {
                aKeyStore.load(aKeyStoreInputStream, keyStorePassword);

            }
            return aKeyStore;
        } catch (CertificateException | IOException | NoSuchAlgorithmException ex) {
            throw new KeyStoreException("Failed to load KeyStore", ex);
        }
    }

    public final static char[] readPasswordFromFile(final File passwordFile) throws FileNotFoundException, IOException {
        // File.length() is 0 for a missing file, so this check passes and FileReader then throws
        // FileNotFoundException.
        if (passwordFile.length() > MAX_PASSWORDFILE_SIZE) {
            throw new IOException("Password file is too big");
        }
        // The cast cannot overflow because the size is at most 1024 here.
        final char[] passwordRead = new char[(int) passwordFile.length()];
        int aLength = 0;
        try (final FileReader passwordReader = new FileReader(passwordFile)) {
            for (int aRead = 0; aRead >= 0 && aLength < passwordRead.length; aRead = passwordReader.read(passwordRead, aLength, passwordRead.length - aLength)) {
                aLength += aRead;
            }
        }
        return Arrays.copyOf(passwordRead, aLength);
    }
}
