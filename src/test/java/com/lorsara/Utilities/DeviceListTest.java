package com.lorsara.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorsara.DeviceTest;
import com.lorsara.afile.LoginProcess;
import com.lorsara.settings.Config;

import org.junit.Test;

/** The rules under the remote lists: TypeUtil.getFileTypeText's answers. */
public class DeviceListTest extends DeviceTest {

    @Test
    public void listsAreReadAsUtf8AndEmptyOrPageAnswersGiveNone() throws Exception {
        // The login has to come first: DeviceTest clears Config's addresses, partition and mode
        // before each test, so until a login there is no device to ask.
        assertTrue(LoginProcess.login(address(), "admin", "secret"));
        // The list files are written straight into the served folder after the login. "Grüße"
        // holds non-ASCII letters, so a reading in any charset other than UTF-8 would not match.
        put(".EnGenius_config/document_list", "/usb1/docs/report.pdf\n/usb1/docs/Grüße.txt");
        put(".EnGenius_config/music_list", "");
        // An HTML body stands for a page answer and is expected to give null, the same as the
        // empty music list.
        put(".EnGenius_config/video_list", "<html>no list</html>");
        assertEquals("/usb1/docs/report.pdf\n/usb1/docs/Grüße.txt", TypeUtil.getFileTypeText("DOCUMENT"));
        assertNull(TypeUtil.getFileTypeText("MUSIC"));
        assertNull(TypeUtil.getFileTypeText("VIDEO"));

        // a guest's share is a folder of the disk, whose lists lie one level up
        Config.user_mode = "guest";
        Config.partition = "usb1/guest";
        assertEquals("/usb1/docs/report.pdf\n/usb1/docs/Grüße.txt", TypeUtil.getFileTypeText("DOCUMENT"));
    }

    @Test
    public void anUnreachableDeviceIsRetriedThenGivesNone() throws Exception {
        assertTrue(LoginProcess.login(address(), "admin", "secret"));
        // After this the login state still points at a port that no longer answers.
        device.stop();
        assertNull(TypeUtil.getFileTypeText("DOCUMENT"));
        // Once the retries give up, the retry counter is expected back at 0.
        assertEquals(0, TypeUtil.count);
        assertEquals(false, LoginProcess.login(address(), "admin", "secret"));
    }
}
