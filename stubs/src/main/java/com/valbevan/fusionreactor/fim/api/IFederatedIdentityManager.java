// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.fim.api;

import java.util.List;

/** Holds the host's login options. */
public interface IFederatedIdentityManager {
  List<IFederatedIdentityProvider> getProviders();
}
