/*
 * Checks that SenUtil.HandleJsonStr turns a non-JSON reply into a failed response with a message
 * and no items, and that a value written through a new IniReader is read back through the reader
 * inherited from AppTest.
 */
package com.ralmetix.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoreAndReplyTest extends AppTest {

    @Test
    public void aReplyThatIsNotJsonIsAnErrorWithAMessage() {
        SenResponse response = SenUtil.HandleJsonStr("<html>502 Bad Gateway</html>");
        // A RetCode of "0" marks success, so any other code counts as the error.
        assertFalse(response.RetCode.equals("0"));
        assertFalse(response.Message.isEmpty());
        assertTrue(response.items.isEmpty());
    }

    @Test
    public void aValueStoredByOneReaderIsSeenByAnother() {
        // Asserting empty first shows that the later value comes from the second reader's write,
        // not from earlier state.
        assertEquals("", ini.getIni("nickname"));
        // The value mixes Chinese text, '=' and ':', so it must be stored and read back whole.
        new IniReader(app, app.getFilesDir().getPath()).setIni("nickname", "小明 = a:b");
        assertEquals("小明 = a:b", ini.getIni("nickname"));
    }
}
