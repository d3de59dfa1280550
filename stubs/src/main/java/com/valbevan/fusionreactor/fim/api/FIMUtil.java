// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.fim.api;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.util.Map;

import org.osgi.service.component.ComponentContext;

public final class FIMUtil {
  private FIMUtil() {
  }

  /** @return an HTML option for each login option of the host */
  public static String getFIMDropDownOptions(IFederatedIdentityManager manager, Map<String, Object> parameters) {
    StringBuilder options = new StringBuilder();
    for (IFederatedIdentityProvider provider : manager.getProviders()) {
      options.append(String.format("<option value=\"%s\">%s</option>", provider.getId(), provider.getName()));
    }
    return options.toString();
  }

  /** @return the name of the host's auth cookie, which carries the instance's name */
  public static String getCookieName(IConfiguration configuration) {
    return "FusionReactorAuthorization." + configuration.getStringValue("name").toLowerCase();
  }

  /** Sets the auth cookie and sends the user on to the referer, else to the host's start page. */
  public static String performLoginActions(Map<String, Object> requestHeaders, Map<String, Object> responseHeaders,
      Map<String, Object> parameters, String cookieName, String cookieValue, ComponentContext context) {
    responseHeaders.put("Set-Cookie", cookieName + "=" + cookieValue + ";Path=/");
    Object referer = parameters.get("referer");
    return Link.redirectCommand(referer == null || referer.toString().isEmpty() ? "/" : referer.toString());
  }
}
