/*
 * Starts one in-memory directory with a plain and a TLS listener on loopback ports the system
 * picks, points the example settings at its plain port, writes them to a temp file and starts one
 * shared host on them. Most tests then drive that host over HTTP. Logins either get a 302 with an
 * auth cookie or a page with a bracketed refusal code and an UNAUTH cookie. Tests that change
 * server fields post to the configuration page, and restore posts the original values back after
 * each test, so the tests do not depend on their order. One test builds the configuration and
 * handler directly, and one starts a second host without an administrator password.
 */
package com.valbevan.fusionreactor.fim.ldap.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.fim.ldap.internal.handler.LDAPHandler;
import com.valbevan.fusionreactor.fim.ldap.internal.pages.ELDAPResponse;
import com.valbevan.fusionreactor.host.Host;
import com.valbevan.fusionreactor.host.Settings;
import com.valbevan.fusionreactor.plugin.security.Role;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logging in and out, the initial setup and the configuration pages, through the host's stand-in as the README
 * starts it: Felix with SCR and the built bundle, and the example directory in UnboundID's in-memory server, on
 * loopback ports.
 */
public class LDAPLoginTest {
  /**
   * The default client keeps no cookies and follows no redirects, so each request carries only the
   * headers passed in and a 302 reaches the assertions unchanged.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * The host names its cookie after the instance's name in lower case, so this prefix expects the
   * example settings' name to lower-case to "example".
   */
  private static final String COOKIE = "FusionReactorAuthorization.example=";

  /**
   * These are shared by all tests and set once in start; tests that change server fields rely on
   * restore to put them back.
   */
  private static InMemoryDirectoryServer directory;
  private static Properties example;
  private static File settings;
  private static Host host;
  private static String address;

  @BeforeClass
  public static void start() throws Exception {
    // The pair holds the temporary JKS key store file and its password.
    ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("test", "JKS");
    // The key manager serves the self-signed certificate to clients; the trust manager here is the
    // server's own and does not make the plug-in trust that certificate.
    SSLUtil serverSsl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond()), new TrustAllTrustManager());
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the system choose each port; they are read back later by the listener names
    // "ldap" and "ldaps".
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null),
        InMemoryListenerConfig.createLDAPSConfig("ldaps", InetAddress.getLoopbackAddress(), 0,
            serverSsl.createSSLServerSocketFactory(), null));
    directory = new InMemoryDirectoryServer(config);
    // True clears any existing entries before import; the path is relative to the working
    // directory.
    directory.importFromLDIF(true, "stubs/example/directory.ldif");
    directory.startListening();

    example = new Properties();
    try (InputStream in = new FileInputStream("stubs/example/settings.properties")) {
      example.load(in);
    }
    // Points the settings at the plain listener's chosen port, which restore also uses to reset
    // the port.
    example.setProperty("fim.ldap.port", String.valueOf(directory.getListenPort("ldap")));
    example.remove("user.observer.password"); // so the observer's host user is disabled
    // Saves made by the tests go to this temp copy, so the example file is never rewritten.
    settings = writeSettings(example);
    host = startHost(settings);
    address = "http://127.0.0.1:" + host.getPort();
  }

  @AfterClass
  public static void stop() throws Exception {
    host.stop();
    directory.shutDown(true);
  }

  /** Puts back the server fields that a test has changed. */
  @After
  public void restore() throws Exception {
    // Clears the all-trust switch that the LDAPS test sets, before the next test logs in.
    System.clearProperty("fr.fim.ldap.tls.all");
    // Resets the fields that tests change; the empty fallback host is posted in the same way that
    // savingStoresEncryptedDeletesEmptiedFieldsAndReloads shows an emptied field being removed.
    configure("fim__ldap__host", "127.0.0.1", "fim__ldap__port", example.getProperty("fim.ldap.port"),
        "fim__ldap__ssl", "false", "fim__ldap__bind__password", "binder-secret",
        "fim__ldap__searchbase__dn", "dc=example,dc=com", "fim__ldap__host__fallback", "");
  }

  // ------------------------------------------------------------------ the host's stand-in

  private static Host startHost(File settingsFile) throws Exception {
    // The stub bundles must already be built under stubs/target/bundles, and the plug-in jar at
    // target/fim-ldap.jar.
    List<File> bundles = new ArrayList<>(Arrays.asList(new File("stubs/target/bundles").listFiles()));
    bundles.add(new File("target/fim-ldap.jar"));
    return new Host(freePort(), settingsFile, bundles);
  }

  /**
   * Binds port 0 on loopback, reads the port the system gave and closes the socket; the fallback
   * test uses the result as a port where nothing listens.
   */
  private static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
      return socket.getLocalPort();
    }
  }

  private static File writeSettings(Properties values) throws Exception {
    File file = Files.createTempFile("settings", ".properties").toFile();
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
    }
    return file;
  }

  /**
   * Rereads from disk what the host last stored, to check what a save really wrote.
   */
  private static Properties stored() throws Exception {
    Properties values = new Properties();
    try (InputStream in = new FileInputStream(settings)) {
      values.load(in);
    }
    return values;
  }

  /**
   * Headers are name, value pairs in turn; headers() is called only when some are given.
   */
  private static HttpResponse<String> get(String url, String... headers) throws Exception {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
    if (headers.length > 0) request.headers(headers);
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static HttpResponse<String> post(String url, String... namesAndValues) throws Exception {
    StringBuilder form = new StringBuilder();
    // Names go in unencoded and values URL-encoded, so ("a", "x y", "b", "") gives "a=x+y&b=", and
    // an odd count overruns the array.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
          .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
    }
    return HTTP.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * These are the login form's field names; the password field is loginpagepassword.
   */
  private static HttpResponse<String> login(String username, String password) throws Exception {
    return post(address + "/login", "username", username, "loginpagepassword", password);
  }

  /**
   * Gives only the first Set-Cookie, or "" when there is none, so the prefix checks fail with the
   * cookie as their message.
   */
  private static String cookie(HttpResponse<String> response) {
    return response.headers().firstValue("Set-Cookie").orElse("");
  }

  private static void assertLoggedIn(HttpResponse<String> response) {
    // The body is the failure message, which shows the refusal page when the status is not a
    // redirect.
    assertEquals(response.body(), 302, response.statusCode());
    assertTrue(cookie(response), cookie(response).startsWith(COOKIE) && !cookie(response).contains("UNAUTH"));
  }

  private static void assertRefused(HttpResponse<String> response, String code) {
    // The code appears in brackets, for example "[LD05]".
    assertTrue(response.body(), response.body().contains("[" + code + "]"));
    assertTrue(cookie(response), cookie(response).startsWith(COOKIE + "UNAUTH"));
  }

  private static void configure(String... namesAndValues) throws Exception {
    // Any refused save fails the calling test at this point, not later.
    assertTrue(post(address + "/fim/ldap/configuration", namesAndValues).body().contains("Configuration saved."));
  }

  // ------------------------------------------------------------------ the pages

  @Test
  public void hostListsTheProviderAmongItsLoginOptions() throws Exception {
    // Pages reach the client as JSON text, so quotes inside the HTML arrive escaped as \", and the
    // expected strings carry those backslashes.
    assertTrue(get(address + "/login").body().contains("<option value=\\\"ldap\\\">FusionReactor X.500/LDAP Login</option>"));
  }

  @Test
  public void loginPageIsFilled() throws Exception {
    String page = get(address + "/login", "Referer", "http://127.0.0.1/home").body();
    assertTrue(page, page.contains("Username</label>") && page.contains("Password</label>"));
    assertTrue(page, page.contains("value=\\\"http://127.0.0.1/home\\\"") && page.contains("Revision: 1.0.0-stand-in"));
  }

  @Test
  public void directoryUserLogsIn() throws Exception {
    assertLoggedIn(login("alice", "alice-secret"));
  }

  @Test
  public void loginFailuresAnswerTheirCodesAndClearTheCookie() throws Exception {
    // An empty password must be refused with the same code as a wrong one rather than succeed as
    // an LDAP unauthenticated bind with an empty password.
    assertRefused(login("nobody", "x"), "LD01");
    assertRefused(login("dave", "dave-secret"), "LD02");
    assertRefused(login("alice", "wrong"), "LD05");
    assertRefused(login("alice", ""), "LD05");
    // carol maps to the observer role, whose host user start disabled by removing its password, so
    // she is refused with LD06 and the page names the role.
    HttpResponse<String> observer = login("carol", "carol-secret");
    assertRefused(observer, "LD06");
    assertTrue(observer.body().contains("(Observer)"));
  }

  @Test
  public void eachLoginReadsItsOwnRoleWhileAnotherLogsIn() throws Exception {
    // Drops every message, so this test prints nothing.
    IFusionLoggerService quiet = new IFusionLoggerService() {
      public void log(String category, Level level, String message) {
      }

      public void log(String category, Level level, String message, Throwable thrown) {
      }
    };
    // Wires the configuration by hand, outside the framework: settings, then logger, then activate
    // with no component context.
    LDAPConfiguration configuration = new LDAPConfiguration();
    configuration.bindConfiguration(new Settings(settings));
    configuration.bindRawLogger(quiet);
    configuration.activate(null);
    LDAPHandler handler = new LDAPHandler(configuration, quiet);
    // alice's response is kept while bob logs in on another thread, which is joined before the
    // check, so the test passes only if the response holds its own role and does not read state
    // that a later login overwrites.
    ELDAPResponse alice = handler.authenticate("alice", "alice-secret");
    Thread manager = new Thread(() -> handler.authenticate("bob", "bob-secret"));
    manager.start();
    manager.join();
    assertEquals(Role.Administrator, alice.getRole());
  }

  @Test
  public void firstRoleFilterThatFindsOneEntryGivesTheRole() throws Exception {
    // erin is a manager and an observer; the observer's host user is disabled
    assertLoggedIn(login("erin", "erin-secret"));
  }

  @Test
  public void searchAndBindUserErrorsAnswerTheirCodes() throws Exception {
    // An empty search base gives LD03; a wrong service-account password gives LD04, the code that
    // the unreachable-server and untrusted-TLS tests also expect.
    configure("fim__ldap__searchbase__dn", "");
    assertRefused(login("alice", "alice-secret"), "LD03");
    configure("fim__ldap__searchbase__dn", "dc=example,dc=com", "fim__ldap__bind__password", "wrong");
    assertRefused(login("alice", "alice-secret"), "LD04");
  }

  @Test
  public void fallbackServerWithItsOwnSearchBaseIsUsedWhileThePrimaryIsDown() throws Exception {
    // Nothing listens on this port, so the primary cannot be reached and, with no fallback set,
    // the login gets LD04.
    configure("fim__ldap__port", String.valueOf(freePort()));
    assertRefused(login("alice", "alice-secret"), "LD04");
    // The primary's base is set to dc=nowhere so that the login can succeed only through the
    // fallback's own base, dc=example,dc=com.
    configure("fim__ldap__searchbase__dn", "dc=nowhere", "fim__ldap__host__fallback", "127.0.0.1",
        "fim__ldap__port__fallback", example.getProperty("fim.ldap.port"),
        "fim__ldap__bind__dn__fallback", example.getProperty("fim.ldap.bind.dn"),
        "fim__ldap__bind__password__fallback", "binder-secret",
        "fim__ldap__searchbase__dn__fallback", "dc=example,dc=com");
    assertLoggedIn(login("alice", "alice-secret"));
  }

  @Test
  public void ldapsRefusesASelfSignedServerUnlessAllTrusted() throws Exception {
    // The in-memory server's certificate is self-signed, so the login is refused until the system
    // property is set, and the property takes effect without a new save.
    configure("fim__ldap__ssl", "true", "fim__ldap__port", String.valueOf(directory.getListenPort("ldaps")));
    assertRefused(login("alice", "alice-secret"), "LD04");
    System.setProperty("fr.fim.ldap.tls.all", "true");
    assertLoggedIn(login("alice", "alice-secret"));
  }

  @Test
  public void logoutClearsTheCookieThatTheLoginSet() throws Exception {
    // Keeps the cookie's name, the part before the first "=".
    String name = cookie(login("alice", "alice-secret")).split("=")[0];
    // The request carries no cookie, yet the response must still clear the cookie by that name.
    HttpResponse<String> logout = get(address + "/logout");
    assertEquals(302, logout.statusCode());
    assertEquals("/login", logout.headers().firstValue("Location").get());
    // Max-Age=0 tells the browser to drop the cookie at once.
    assertEquals(name + "=UNAUTH;Path=/;Max-Age=0", cookie(logout));
  }

  @Test
  public void initialSetupSetsTheAdministratorPasswordAndLogsIn() throws Exception {
    // Works on a clone so that the shared example settings keep the administrator password.
    Properties noAdmin = (Properties) example.clone();
    noAdmin.remove("user.admin.password");
    File setupSettings = writeSettings(noAdmin);
    Host setupHost = startHost(setupSettings);
    String setup = "http://127.0.0.1:" + setupHost.getPort() + "/login";
    try {
      // ignore_password is the confirmation field; it differs from password here, so the setup
      // must refuse.
      HttpResponse<String> mismatch = post(setup, "__initial_setup", "", "username", "admin", "old_password", "",
          "password", "new-secret", "ignore_password", "other");
      assertTrue(mismatch.body().contains("Passwords do not match."));
      // The empty body shows that no login page is served until the setup succeeds.
      assertEquals("", get(setup).body()); // still disabled: no login page yet
      HttpResponse<String> match = post(setup, "__initial_setup", "", "username", "admin", "old_password", "",
          "password", "new-secret", "ignore_password", "new-secret");
      assertLoggedIn(match);
      // After setup the normal login form, with its password field, is served.
      assertTrue(get(setup).body().contains("loginpagepassword"));
    } finally {
      setupHost.stop();
    }
  }

  @Test
  public void configurationFormShowsTheLiveSettings() throws Exception {
    String form = get(address + "/fim/ldap/configuration").body();
    // Field ids are the setting keys with "." written as "__", and the value is the live setting.
    assertTrue(form, form.contains("\"id\":\"fim__ldap__host\",\"label\":\"Server host\",\"help\":\"Name or address of the LDAP server.\",\"value\":\"127.0.0.1\""));
    assertTrue(form, form.contains("function _ldap_testBind()") && form.contains("function _ldap_testFilters()"));
  }

  @Test
  public void savingStoresEncryptedDeletesEmptiedFieldsAndReloads() throws Exception {
    // The second save empties the help text, which must delete its key, and posts the bind
    // password again, which must be stored encrypted, not as plain text.
    configure("fim__ldap__loginhelp", "Ask the desk", "fim__ldap__usernamelabel", "Corporate ID");
    configure("fim__ldap__loginhelp", "", "fim__ldap__bind__password", "binder-secret");
    Properties saved = stored();
    assertFalse(saved.containsKey("fim.ldap.loginhelp"));
    assertFalse(saved.getProperty("fim.ldap.bind.password").contains("binder-secret"));
    // The new label shows without a restart, and logins still work with the saved bind password.
    assertTrue(get(address + "/login").body().contains("Corporate ID</label>"));
    assertLoggedIn(login("alice", "alice-secret"));

    // One invalid role filter refuses the whole post, so the label change in the same post is not
    // stored either.
    HttpResponse<String> invalid = post(address + "/fim/ldap/configuration", "fim__ldap__usernamelabel", "Other",
        "fim__ldap__rolemap__observer", "(uid=");
    assertTrue(invalid.body().contains("Error - Configuration Not Saved!"));
    // A port that is not a number is refused, and the file on disk must still equal what the
    // second save left.
    HttpResponse<String> refused = post(address + "/fim/ldap/configuration", "fim__ldap__port", "abc");
    assertTrue(refused.body(), refused.body().contains("Error - Configuration Not Saved!"));
    assertEquals(saved, stored());
  }

  @Test
  public void testBindAnswersSuccessOrTheReason() throws Exception {
    // Names and values alternate, so index 11 holds the bind password that the next step replaces.
    String[] fields = {"test", "bind", "hostname", "127.0.0.1", "port", example.getProperty("fim.ldap.port"),
        "tls", "false", "binddn", example.getProperty("fim.ldap.bind.dn"), "bindpass", "binder-secret"};
    assertTrue(post(address + "/ldap_testhelper", fields).body().contains("LDAP login succeeded."));
    fields[11] = "wrong";
    String failed = post(address + "/ldap_testhelper", fields).body();
    assertTrue(failed, failed.contains("LDAP login failed") && failed.contains("password was incorrect"));
  }

  @Test
  public void testFiltersNamesTheInvalidRole() throws Exception {
    String helper = address + "/ldap_testhelper";
    assertTrue(post(helper, "test", "filters", "admin", "(uid=a)", "manager", "(uid=b)").body().contains("Filters are valid."));
    assertTrue(post(helper, "test", "filters", "admin", "(uid=a)", "manager", "(uid=").body().contains("<b>manager</b> is not valid"));
    // A request with no test named gets the failure answer.
    assertTrue(get(helper).body().contains("LDAP Test Failed"));
  }

  @Test
  public void debugViewShowsTheSettingsButNoPassword() throws Exception {
    String debug = get(address + "/fim/ldap/debug").body();
    // The debug view must show host and port and the admin filter, but neither the plain nor the
    // stored encrypted bind password.
    assertTrue(debug, debug.contains("127.0.0.1:" + example.getProperty("fim.ldap.port")) && debug.contains("(ou=admins)"));
    assertFalse(debug.contains("binder-secret") || debug.contains(stored().getProperty("fim.ldap.bind.password")));
  }
}
