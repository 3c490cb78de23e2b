/*
 * Checks ThreeDesSecretLib through its page bridge: text with quotes, a backslash and Chinese must
 * come back unchanged after encrypt then decypt, and input that is not ciphertext must reach the
 * fail callback. ConfigReader must also read values from the host's encrypted config.
 */
package com.ralreno.appdev.threedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralreno.appdev.HostTest;
import com.ralreno.appdev.appupdate.ConfigReader;

import org.json.JSONObject;
import org.junit.Test;

public class ThreeDesTest extends HostTest {

    @Test
    public void encryptAndDecyptAnswerThePageAndRoundTripQuotesAndChinese() {
        ThreeDesSecretLib lib = bridge("ThreeDesSecretLib");
        String text = "他说：\"走吧\" 'ok' \\ 完";
        lib.encrypt(text, "sealed", "fail");
        String script = lastScript();
        assertTrue(script, script.matches("sealed\\('[A-Za-z0-9+/=]+'\\);"));
        // The ciphertext is cut out of sealed('...'); by dropping the prefix and the last three
        // characters, which are the quote, the bracket and the semicolon.
        lib.decypt(script.substring("sealed('".length(), script.length() - 3), "opened", "fail");
        // JSONObject.quote gives the escaped JSON string literal the page must receive.
        assertEquals("opened(" + JSONObject.quote(text) + ");", lastScript());
    }

    @Test
    public void decyptAnswersTheFailFunctionForTextThatIsNoCiphertext() {
        ThreeDesSecretLib lib = bridge("ThreeDesSecretLib");
        lib.decypt("not sealed", "opened", "fail");
        assertEquals("fail();", lastScript());
    }

    @Test
    public void configReaderReadsTheHostsEncryptedConfig() {
        assertEquals("http://127.0.0.1:18080", ConfigReader.getConfig("updateUrl"));
        assertEquals("appdev-example", ConfigReader.getConfig("appID"));
        // A key that is absent answers an empty string.
        assertEquals("", ConfigReader.getConfig("missing"));
    }
}
