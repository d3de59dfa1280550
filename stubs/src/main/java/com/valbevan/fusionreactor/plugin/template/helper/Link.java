// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.helper;

import com.valbevan.fusionreactor.plugin.template.page.Json;

import java.util.Collections;

public final class Link {
  private static final String REDIRECT = "{\"redirect\":";

  private Link() {
  }

  /** @return the page string that sends the browser to the address */
  public static String redirectCommand(String address) {
    return Json.write(Collections.singletonMap("redirect", address));
  }

  /** @return the address of the host's page */
  public static String reactorCommand(String page) {
    return "/" + page;
  }

  /** @return the address that a page string made by {@link #redirectCommand} sends to, else null */
  public static String redirectTarget(String pageString) {
    if (pageString == null || !pageString.startsWith(REDIRECT)) return null;
    return pageString.substring(REDIRECT.length() + 1, pageString.length() - 2).replace("\\\"", "\"").replace("\\\\", "\\");
  }
}
