// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.ui.extendables;

import com.valbevan.fusionreactor.plugin.security.IUser;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/**
 * The base of the host's pages: a component that registers itself as an {@link IPageContributor} service, with
 * {@link #getDictionary()} as its properties, and answers each request with {@link #doCommand()}.
 */
public abstract class PageContributorImpl implements IPageContributor {
  protected ComponentContext context;
  protected Map<String, Object> parameters;
  protected Map<String, Object> requestHeaders;
  protected Map<String, Object> responseHeaders;
  protected IUser currentUser;
  protected InetAddress clientAddress;
  private String pageString;

  protected void activate(ComponentContext context) {
    this.context = context;
    context.getBundleContext().registerService(IPageContributor.class, this, getDictionary());
  }

  protected abstract String getPageUrlId();

  protected abstract void doCommand() throws Exception;

  /** Read by the host; this stand-in checks no licence level. */
  protected String getRequiredLicenceLevel() {
    return "licensed";
  }

  /** Read by the host; this stand-in checks no user level. */
  protected String getRequiredUserLevel() {
    return "user";
  }

  public Dictionary<String, Object> getDictionary() {
    return new Hashtable<>();
  }

  protected void setPageString(String pageString) {
    this.pageString = pageString;
  }

  protected String generateCommandError(String message) {
    return ResponsePage.errorResponse(message).toJSONString();
  }

  /** @return the text of a file in the bundle */
  public static String readPartial(BundleContext bundleContext, String path) {
    try (InputStream in = bundleContext.getBundle().getEntry(path).openStream()) {
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
      return new String(text.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String getUrlId() {
    return getPageUrlId();
  }

  @Override
  public synchronized String serve(Map<String, Object> parameters, Map<String, Object> requestHeaders,
      IUser currentUser, InetAddress clientAddress, Map<String, Object> responseHeaders) throws Exception {
    this.parameters = parameters;
    this.requestHeaders = requestHeaders;
    this.responseHeaders = new HashMap<>();
    this.currentUser = currentUser;
    this.clientAddress = clientAddress;
    pageString = null;
    doCommand();
    // read back: a page may replace the map
    responseHeaders.putAll(this.responseHeaders);
    return pageString;
  }
}
