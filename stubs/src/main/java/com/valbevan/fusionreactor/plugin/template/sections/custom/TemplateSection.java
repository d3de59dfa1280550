// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.sections.custom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A section whose HTML is a partial with its {{name}} placeholders filled by the values added. */
public class TemplateSection {
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{(\\w+)}}");

  private final String id;
  private final String partial;
  private final Map<String, Object> values = new LinkedHashMap<>();

  public TemplateSection(String id, String partial) {
    this.id = id;
    this.partial = partial;
  }

  public void addValue(String name, Object value) {
    values.put(name, value);
  }

  public String getId() {
    return id;
  }

  /** @return the partial, each placeholder replaced by its value, or by nothing where none was added */
  public String toHtml() {
    Matcher matcher = PLACEHOLDER.matcher(partial);
    StringBuffer html = new StringBuffer();
    while (matcher.find()) {
      Object value = values.get(matcher.group(1));
      matcher.appendReplacement(html, Matcher.quoteReplacement(value == null ? "" : value.toString()));
    }
    return matcher.appendTail(html).toString();
  }
}
