package com.welledor.notificationanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SecretMFTest {

    @Test
    public void encryptedTextComesBackPaddedWithSpaces() throws Exception {
        SecretMF secret = new SecretMF();
        String hex = SecretMF.bytesToHex(secret.encrypt("hello notifications"));
        assertEquals(64, hex.length());
        assertEquals("hello notifications             ", new String(secret.decrypt(hex)));
    }

    @Test
    public void emptyTextIsRefused() {
        SecretMF secret = new SecretMF();
        assertThrows(Exception.class, () -> secret.encrypt(""));
        assertThrows(Exception.class, () -> secret.decrypt(null));
    }
}
