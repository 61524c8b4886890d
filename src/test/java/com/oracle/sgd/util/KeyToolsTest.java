/*
 * Tests the key store and password file helpers against real files in a JUnit temporary folder.
 * The key store tests build a two-entry PKCS12 store with makeKeyStore, then either load it back
 * or load it with a bad password, file or type. The password file tests check that content is
 * returned unchanged and that oversize or absent files are refused.
 */
package com.oracle.sgd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.crypto.KeyGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyToolsTest {

    /**
     * Used both as the store password and as the password of every entry written by makeKeyStore.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String makeKeyStore() throws Exception {
        final KeyStore aKeyStore = KeyStore.getInstance("PKCS12");
        // Loading from a null stream starts an empty store, and the store must be loaded before
        // setEntry will accept entries.
        aKeyStore.load(null, null);
        for (String anAlias : new String[] {"first", "second"}) {
            // Writes two fresh AES secret keys, so a successful load should list exactly the
            // aliases "first" and "second".
            aKeyStore.setEntry(anAlias, new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()), new KeyStore.PasswordProtection(PASSWORD));
        }
        final File aFile = folder.newFile("store.p12");
        try (FileOutputStream anOutputStream = new FileOutputStream(aFile)) {
            aKeyStore.store(anOutputStream, PASSWORD);
        }
        return aFile.getPath();
    }

    @Test
    public void loadsKeyStoreWithItsEntries() throws Exception {
        final KeyStore aKeyStore = KeyTools.loadKeyStore("PKCS12", makeKeyStore(), PASSWORD);
        assertEquals(new HashSet<>(Arrays.asList("first", "second")), new HashSet<>(Collections.list(aKeyStore.aliases())));
    }

    @Test
    public void loadFailuresComeBackAsKeyStoreExceptionWithTheirCause() throws Exception {
        final String aFileName = makeKeyStore();
        // Each call breaks one input of an otherwise loadable store: the password, the path, then
        // the store type.
        assertLoadFails("PKCS12", aFileName, "wrong".toCharArray(), IOException.class);
        assertLoadFails("PKCS12", aFileName + ".missing", PASSWORD, FileNotFoundException.class);
        assertLoadFails("NO-SUCH-TYPE", aFileName, PASSWORD, NoSuchAlgorithmException.class);
    }

    private static void assertLoadFails(final String type, final String fileName, final char[] password, final Class<?> cause) {
        try {
            KeyTools.loadKeyStore(type, fileName, password);
            fail("loaded " + fileName + " as " + type);
        } catch (KeyStoreException ex) {
            // The cause's text becomes the failure message; a null cause prints "null" and fails,
            // because isInstance is false for null.
            assertTrue(String.valueOf(ex.getCause()), cause.isInstance(ex.getCause()));
        }
    }

    @Test
    public void readsPasswordFileAsItIs() throws Exception {
        final File aFile = folder.newFile("password");
        // The trailing newline is kept on purpose, and the expected chars are decoded with the
        // same default charset as getBytes, so nothing may be trimmed.
        final byte[] aPassword = "s3cret päss\n".getBytes();
        Files.write(aFile.toPath(), aPassword);
        assertArrayEquals(new String(aPassword).toCharArray(), KeyTools.readPasswordFromFile(aFile));
    }

    @Test
    public void refusesPasswordFileTooBigOrMissing() throws Exception {
        final File aFile = folder.newFile("big");
        // Zero bytes, exactly one byte past the limit.
        Files.write(aFile.toPath(), new byte[KeyTools.MAX_PASSWORDFILE_SIZE + 1]);
        try {
            KeyTools.readPasswordFromFile(aFile);
            fail("read a password file over the limit");
        } catch (IOException ex) {
            assertEquals("Password file is too big", ex.getMessage());
        }
        try {
            KeyTools.readPasswordFromFile(new File(aFile.getPath() + ".missing"));
            fail("read a missing password file");
        } catch (FileNotFoundException expected) {
        }
    }
}
