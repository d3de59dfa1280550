// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.page;

public interface IPage {
  String COPYRIGHT_HTML_STRING = "Host stand-in, for development and tests only.";
}
