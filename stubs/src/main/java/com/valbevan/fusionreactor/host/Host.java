// Stand-in for the host: starts Apache Felix with Felix SCR, registers the host services that the plug-in's
// components reference, installs and starts the bundles named at the start and serves the pages on 127.0.0.1.
// It checks no licence and no user level.
package com.valbevan.fusionreactor.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.api.IVersion;
import com.valbevan.fusionreactor.capi.log.IFusionLoggerService;
import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityManager;
import com.valbevan.fusionreactor.fim.api.IFederatedIdentityProvider;
import com.valbevan.fusionreactor.plugin.api.IODLicenseService;
import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.helper.Link;
import com.valbevan.fusionreactor.plugin.template.page.Json;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

public class Host {
  /** The host's API, and the one copy of ComponentContext that the plug-in, SCR and PageContributorImpl share. */
  private static final String SYSTEM_PACKAGES = "org.osgi.service.component;version=1.4.0"
      + ",com.valbevan.fusionreactor.api,com.valbevan.fusionreactor.capi.log,com.valbevan.fusionreactor.config"
      + ",com.valbevan.fusionreactor.config.osgi,com.valbevan.fusionreactor.fim.api"
      + ",com.valbevan.fusionreactor.plugin.api,com.valbevan.fusionreactor.plugin.security"
      + ",com.valbevan.fusionreactor.plugin.template.builder.page"
      + ",com.valbevan.fusionreactor.plugin.template.builder.section,com.valbevan.fusionreactor.plugin.template.helper"
      + ",com.valbevan.fusionreactor.plugin.template.page,com.valbevan.fusionreactor.plugin.template.sections.custom"
      + ",com.valbevan.fusionreactor.plugin.toolkit.osgi.log,com.valbevan.fusionreactor.plugin.ui.extendables"
      + ",com.valbevan.fusionreactor.plugin.ux,com.valbevan.fusionreactor.security"
      + ",com.valbevan.fusionreactor.toolkit.encrypt";

  private final Framework framework;
  private final HttpServer server;
  private final Users users;
  private final ServiceTracker<IFederatedIdentityProvider, IFederatedIdentityProvider> providers;
  private final ServiceTracker<IPageContributor, IPageContributor> pages;

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: java -jar host.jar PORT SETTINGS_FILE BUNDLE_JAR...");
      System.exit(2);
    }
    List<File> bundles = new ArrayList<>();
    for (String arg : Arrays.asList(args).subList(2, args.length)) bundles.add(new File(arg));
    new Host(Integer.parseInt(args[0]), new File(args[1]), bundles);
    System.err.println("Host stand-in serving http://127.0.0.1:" + args[0] + "/login");
  }

  public Host(int port, File settingsFile, List<File> bundles) throws Exception {
    Settings settings = new Settings(settingsFile);
    users = new Users(settings);
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("host-felix").toString());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SYSTEM_PACKAGES);
    framework = new FrameworkFactory().newFramework(config);
    framework.start();

    BundleContext context = framework.getBundleContext();
    providers = new ServiceTracker<>(context, IFederatedIdentityProvider.class, null);
    providers.open();
    pages = new ServiceTracker<>(context, IPageContributor.class, null);
    pages.open();
    context.registerService(IConfiguration.class, settings, null);
    context.registerService(IUserManager.class, users, null);
    context.registerService(IFusionLoggerService.class, new StandardErrorLogger(), null);
    context.registerService(IODLicenseService.class, new IODLicenseService() {
    }, null);
    context.registerService(IFederatedIdentityManager.class, this::providers, null);
    context.registerService(IVersion.class, new IVersion() {
      @Override
      public String getVersion() {
        return "1.0.0-stand-in";
      }

      @Override
      public String getBuildString() {
        return "0";
      }
    }, null);

    List<Bundle> installed = new ArrayList<>();
    for (File bundle : bundles) installed.add(context.installBundle(bundle.toURI().toString()));
    for (Bundle bundle : installed) bundle.start();
    providers.waitForService(10000);

    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() throws Exception {
    server.stop(0);
    framework.stop();
    framework.waitForStop(10000);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    String type = "application/json";
    String body;
    Map<String, Object> responseHeaders = new HashMap<>();
    try {
      String path = exchange.getRequestURI().getPath();
      Map<String, String> parameters = parse(exchange.getRequestURI().getRawQuery());
      parameters.putAll(parse(new BufferedReader(new InputStreamReader(exchange.getRequestBody(),
          StandardCharsets.UTF_8)).lines().collect(Collectors.joining())));
      IUser user = users.userFor(exchange.getRequestHeaders().getFirst("Cookie"));
      String[] parts = path.split("/");
      if (parts.length == 4 && parts[1].equals("fim")) {
        IFederatedIdentityProvider provider = provider(parts[2]);
        if (parts[3].equals("debug")) {
          body = provider.getDebugHtml();
          type = "text/html";
        } else if (!parts[3].equals("configuration")) {
          throw new NoSuchElementException(path);
        } else if (exchange.getRequestMethod().equals("POST")) {
          body = provider.configure(parameters, user).toJSONString();
        } else {
          FormSectionBuilder form = new FormSectionBuilder();
          PageBuilder page = new PageBuilder("configuration", provider.getName());
          provider.getConfiguration(form, user, page);
          body = "{\"page\":" + page.toJSONString() + ",\"form\":" + Json.write(form.toMap()) + "}";
        }
      } else {
        IPageContributor page = path.equals("/login") ? provider(null).getLoginUI()
            : path.equals("/logout") ? provider(null).getLogoutUI() : page(path.substring(1));
        Map<String, Object> requestHeaders = new HashMap<>();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
          requestHeaders.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        body = page.serve(new HashMap<String, Object>(parameters), requestHeaders, user,
            exchange.getRemoteAddress().getAddress(), responseHeaders);
      }
    } catch (NoSuchElementException e) {
      status = 404;
      body = "Not found: " + e.getMessage();
      type = "text/plain";
    } catch (Exception e) {
      e.printStackTrace();
      status = 500;
      body = e.toString();
      type = "text/plain";
    }
    String location = Link.redirectTarget(body);
    if (location != null) {
      status = 302;
      exchange.getResponseHeaders().set("Location", location);
    }
    for (Map.Entry<String, Object> header : responseHeaders.entrySet()) {
      exchange.getResponseHeaders().add(header.getKey(), String.valueOf(header.getValue()));
    }
    exchange.getResponseHeaders().set("Content-Type", type + ";charset=utf-8");
    byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private List<IFederatedIdentityProvider> providers() {
    return Arrays.asList(providers.getServices(new IFederatedIdentityProvider[0]));
  }

  /** @return the login option with the id, or the first one where the id is null */
  private IFederatedIdentityProvider provider(String id) {
    for (IFederatedIdentityProvider provider : providers()) {
      if (id == null || provider.getId().equals(id)) return provider;
    }
    throw new NoSuchElementException("login option " + id);
  }

  private IPageContributor page(String urlId) {
    for (IPageContributor page : pages.getServices(new IPageContributor[0])) {
      if (page.getUrlId().equals(urlId)) return page;
    }
    throw new NoSuchElementException("page " + urlId);
  }

  private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
    Map<String, String> values = new LinkedHashMap<>();
    if (form == null || form.isEmpty()) return values;
    for (String pair : form.split("&")) {
      String[] nameValue = pair.split("=", 2);
      values.put(URLDecoder.decode(nameValue[0], "UTF-8"),
          nameValue.length == 2 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
    }
    return values;
  }

  private static final class StandardErrorLogger implements IFusionLoggerService {
    @Override
    public void log(String category, Level level, String message) {
      log(category, level, message, null);
    }

    @Override
    public void log(String category, Level level, String message, Throwable thrown) {
      if (level.intValue() < Level.INFO.intValue()) return;
      System.err.println(level + " [" + category + "] " + message);
      if (thrown != null) thrown.printStackTrace();
    }
  }
}
