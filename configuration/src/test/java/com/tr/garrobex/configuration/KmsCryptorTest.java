/*
 * Checks that KmsCryptor.decrypt rejects text that is not Base64 with IllegalArgumentException
 * before the mocked AWSKMS client is touched, so malformed input never reaches KMS.
 */
package com.tr.garrobex.configuration;

import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.amazonaws.services.kms.AWSKMS;

import org.junit.Test;

public class KmsCryptorTest {

    private final AWSKMS kms = mock(AWSKMS.class);
    private final KmsCryptor cryptor = new KmsCryptor(kms);

    @Test
    public void rejectsNonBase64BeforeAnyKmsCall() {
        try {
            cryptor.decrypt("not base64!");
            fail();
        } catch (IllegalArgumentException expected) {
            verifyZeroInteractions(kms);
        }
    }
}
