// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.fim.api;

import com.valbevan.fusionreactor.plugin.template.builder.page.PageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.FormSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.page.ResponsePage;
import com.valbevan.fusionreactor.plugin.ux.IPageContributor;
import com.valbevan.fusionreactor.security.IUser;

import java.util.Map;

/** A login option of the host, registered as a service. */
public interface IFederatedIdentityProvider {
  String getId();

  String getName();

  String getDescription();

  IPageContributor getLoginUI();

  IPageContributor getLogoutUI();

  String getDebugHtml();

  boolean configurable();

  void getConfiguration(FormSectionBuilder fsb, IUser user, PageBuilder pageBuilder);

  ResponsePage configure(Map<String, String> parameters, IUser user);
}
