// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.ux;

import com.valbevan.fusionreactor.plugin.security.IUser;

import java.net.InetAddress;
import java.util.Map;

/** A page of the host, registered as a service; the host calls {@link #serve} for each request to it. */
public interface IPageContributor {
  String getUrlId();

  /**
   * @param responseHeaders filled with the headers that the page sets
   * @return the page string
   */
  String serve(Map<String, Object> parameters, Map<String, Object> requestHeaders, IUser currentUser,
      InetAddress clientAddress, Map<String, Object> responseHeaders) throws Exception;
}
