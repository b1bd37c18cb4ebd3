/*
 * Robolectric tests that call CC, HDA and HCC against the servers Host exposes, and check both the
 * values returned and the requests those servers recorded. setUp calls Host.standIns() and takes
 * the application context before each test. last() reads the newest recorded request, so each
 * check on it must follow the call it inspects. The config-URL test traces how the version, the GL
 * mode property and the country build the list of candidate files. The final test points every
 * address at a closed port and expects each call to give null or false rather than throw.
 */
package com.mirino.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mirino.host.Host;
import com.mirino.stubs.StandIn;
import com.mirino.utils.CheckNetwork;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Context context;

    @Before
    public void setUp() {
        // Runs before every test. commandServerGetsModesAndRunex reads received.get(0) and get(1)
        // as its own two requests, so it relies on this call leaving those lists empty.
        Host.standIns();
        context = Host.app();
    }

    /**
     * Newest request the given server recorded. On an empty received list this is get(-1), which
     * throws IndexOutOfBoundsException, so call it only after a request was sent.
     */
    private static StandIn.Request last(StandIn standIn) {
        return standIn.received.get(standIn.received.size() - 1);
    }

    @Test
    public void cloudAccountsRegisterLogInAndReportInstalls() {
        // First registration of an address: no password is needed, and the reply carries a
        // four-character pin and a key that the later login must return unchanged.
        Map<String, String> first = CC.ccRegisterUser("ann@example.org", "555");
        assertEquals("false", first.get("need_password"));
        assertEquals(4, first.get("pin").length());
        // Registering the same address again yields only need_password=true, with no second pin or
        // key.
        assertEquals(Collections.singletonMap("need_password", "true"), CC.ccRegisterUser("ann@example.org", "555"));

        Map<String, String> login = CC.ccLoginUser("ann@example.org", "secret", "555");
        assertEquals("true", login.get("success"));
        assertEquals(first.get("key"), login.get("key"));
        // An address that was never registered is refused, and the reason text names that address.
        Map<String, String> refused = CC.ccLoginUser("bob@example.org", "secret", "555");
        assertEquals("false", refused.get("success"));
        assertTrue(refused.get("reason").contains("bob@example.org"));

        assertTrue(CC.ccForgotPassword("ann@example.org"));
        assertFalse(CC.ccForgotPassword("bob@example.org"));
        // The signature argument is sent unchanged as the signature parameter. An unregistered
        // address makes the call return false.
        assertTrue(CC.changeAppInstallStatus("ann@example.org", "com.example.tunebox", "abc"));
        assertEquals("abc", last(Host.cloud).params.get("signature"));
        assertFalse(CC.changeAppInstallStatus("bob@example.org", "com.example.tunebox", "abc"));
    }

    @Test
    public void smsAndGeoCountry() {
        // The phone number, space included, and the pin reach the server as phone_no and pin.
        assertTrue(CC.ccSendSMS("555 01", "1234").contains("\"success\":true"));
        assertEquals("555 01", last(Host.cloud).params.get("phone_no"));
        assertEquals("1234", last(Host.cloud).params.get("pin"));

        Host.cloud.country = "DE";
        assertEquals("DE", CC.getCountryFromGeoLocation());
    }

    @Test
    public void configUrlsFollowVersionGlModeAndCountry() {
        Host.cloud.country = "IN";
        Host.agent.userData.put("guid", "g");
        Host.agent.userData.put("email", "e");
        Host.agent.userData.put("version", "0.7.12.800");
        Host.property("bst.config.GlMode", "1");
        assertEquals(Arrays.asList("p/0.7.12.800.IN.txt", "p/0.7.12.IN.txt", "p/0.7.12.800.txt", "p/0.7.12.txt", "d"),
                CC.getUrls(context, "p/", "d"));
        Host.property("bst.config.GlMode", "0");
        // With GL mode 0 a single name is built: the three-part version plus _nogl, with no
        // country and no default.
        assertEquals(Collections.singletonList("p/0.7.12_nogl.txt"), CC.getUrls(context, "p/", "d"));

        // no user data: the version property; fewer than three parts leaves the list empty
        Host.agent.userData.clear();
        Host.property("bst.config.version", "0.7");
        assertEquals(Collections.emptyList(), CC.getUrls(context, "p/", "d"));

        // An empty version property drops the version part. GL mode 0 then yields just nogl.txt,
        // while GL mode 1 below leaves only the default.
        Host.property("bst.config.version", "");
        assertEquals(Collections.singletonList("p/nogl.txt"), CC.getUrls(context, "p/", "d"));
        Host.property("bst.config.GlMode", "1");
        assertEquals(Collections.singletonList("d"), CC.getUrls(context, "p/", "d"));
    }

    @Test
    public void hostAgentKeepsUserDataNotificationsClicksAndPin() {
        // Before any user data is set, the call returns null.
        assertNull(HDA.getUserData(context));
        Host.agent.userData.put("guid", "g1");
        Host.agent.userData.put("email", "ann@example.org");
        Host.agent.userData.put("version", "1.2.3");
        assertEquals("ann@example.org", HDA.getUserData(context).get("email"));

        // The message, not the title, is what goes out as displayMsg.
        assertEquals("OK", HDA.showNotification(context, "Title", "Message"));
        assertEquals("Message", last(Host.agent).params.get("displayMsg"));
        List<org.apache.http.NameValuePair> nvp = Arrays.asList(new BasicNameValuePair("msg", "hi"));
        assertEquals("OK", HDA.showFENotification(context, nvp));
        assertEquals("/showfenotification", last(Host.agent).path);

        // Before a pin is saved, the read answers the text unauthorized rather than null.
        assertEquals("unauthorized", HDA.getCCPinFromRegistry(context));
        assertTrue(HDA.saveEmailToRegistry(context, "ann@example.org"));
        assertTrue(HDA.saveCCKeysPinToRegistry(context, "k", "s", "4321"));
        assertEquals("4321", HDA.getCCPinFromRegistry(context));
        // The second save variant overwrites the pin that the first one stored.
        assertTrue(HDA.saveCCKeysPinToRegistry2(context, "k", "s", "8765"));
        assertEquals("8765", HDA.getCCPinFromRegistry(context));
        // The address saved before the two pin saves is still held under email.
        assertEquals("ann@example.org", Host.agent.saved.get("email"));

        assertTrue(HDA.logAppClickToGA(context, "com.example.tunebox", "com.example.tunebox.Main", "Home1.0"));
        assertEquals("Home1.0", last(Host.agent).params.get("clickloc"));
        assertTrue(HDA.quitFrontent(context));
        assertEquals("/quitfrontend", last(Host.agent).path);
    }

    @Test
    public void addMyAppUploadsTheIconFile() throws Exception {
        // A short arbitrary byte array, so the upload under iconfile1 can be compared byte for
        // byte.
        File icon = File.createTempFile("icon", ".png");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff, '\r', '\n'};
        Files.write(icon.toPath(), png);
        String reply = HDA.addMyApp(context, "Tune Box", "com.example.tunebox", "com.example.tunebox.Main", icon.getPath());
        assertTrue(reply.contains("\"success\":true"));
        StandIn.Request sent = last(Host.agent);
        assertEquals("Tune Box", sent.params.get("name"));
        assertEquals("com.example.tunebox.Main", sent.params.get("activity"));
        assertArrayEquals(png, sent.files.get("iconfile1"));
        // A path with no file behind it makes addMyApp return null instead of throwing.
        assertNull(HDA.addMyApp(context, "x", "p", "a", icon.getPath() + ".missing"));
    }

    @Test
    public void commandServerGetsModesAndRunex() {
        // Each command becomes one request path, in call order. A mode is sent as a slash plus its
        // name, and runex joins package and activity as runex+package/activity.
        HCC.setAppMode("landscape");
        HCC.runex("com.example.tunebox", "com.example.tunebox.Main");
        assertEquals("/landscape", Host.commands.received.get(0).path);
        assertEquals("/runex+com.example.tunebox/com.example.tunebox.Main", Host.commands.received.get(1).path);
    }

    @Test
    public void checkNetworkAsksTheTestServer() throws Exception {
        // isOnline is true while the test URL answers, and false once L.TEST_URL names a port
        // where nothing listens.
        assertTrue(new CheckNetwork(context).isOnline());
        com.mirino.utils.L.TEST_URL = "http://127.0.0.1:" + deadPort() + "/";
        assertFalse(new CheckNetwork(context).isOnline());
    }

    @Test
    public void everyCallFailsQuietlyWithoutItsServer() throws Exception {
        String dead = "http://127.0.0.1:" + deadPort();
        L.CC_REGISTER_USER_URL = L.CC_LOGIN_USER = L.CC_SEND_SMS_URL = L.CC_FORGOT_PASSWORD = L.CC_SET_APP_INSTALL_STATUS = dead;
        CC.CC_GEO_URL = dead;
        Host.property("bst.windowsAgent.addr", dead.substring(7));

        // Each call must absorb the refused connection. Calls returning objects give null, and
        // those returning booleans give false.
        assertNull(CC.ccRegisterUser("ann@example.org", "555"));
        assertNull(CC.ccLoginUser("ann@example.org", "p", "555"));
        assertNull(CC.ccSendSMS("555", "1"));
        assertFalse(CC.ccForgotPassword("ann@example.org"));
        assertFalse(CC.changeAppInstallStatus("ann@example.org", "p", "s"));
        assertNull(CC.getCountryFromGeoLocation());
        assertNull(HDA.getUserData(context));
        assertNull(HDA.showNotification(context, "t", "m"));
        assertNull(HDA.getCCPinFromRegistry(context));
        assertFalse(HDA.saveEmailToRegistry(context, "ann@example.org"));
        assertFalse(HDA.logAppClickToGA(context, "p", "a", "c"));
        assertFalse(HDA.quitFrontent(context));
    }

    /**
     * Binds an ephemeral port and closes it at once, so the port is most likely free when the
     * tests connect and the connection is refused.
     */
    private static int deadPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
