// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.builder.page;

import com.valbevan.fusionreactor.plugin.template.page.Json;
import com.valbevan.fusionreactor.plugin.template.sections.custom.TemplateSection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PageBuilder {
  private final Map<String, Object> page = new LinkedHashMap<>();
  private final List<String> js = new ArrayList<>();
  private final List<String> css = new ArrayList<>();
  private final List<TemplateSection> sections = new ArrayList<>();

  public PageBuilder(String id, String title) {
    page.put("id", id);
    page.put("title", title);
    page.put("js", js);
    page.put("css", css);
  }

  public void setShowHeading(boolean showHeading) {
    page.put("showHeading", showHeading);
  }

  public void setShowToc(boolean showToc) {
    page.put("showToc", showToc);
  }

  /** @param source a script's address, or func:// followed by the script itself */
  public void addJsSource(String source) {
    js.add(source);
  }

  public void addCssSource(String source) {
    css.add(source);
  }

  public void addSection(TemplateSection section) {
    sections.add(section);
  }

  /** @return the page, its sections filled with the values that they hold now */
  public String toJSONString() {
    List<Map<String, Object>> filled = new ArrayList<>();
    for (TemplateSection section : sections) {
      Map<String, Object> json = new LinkedHashMap<>();
      json.put("id", section.getId());
      json.put("html", section.toHtml());
      filled.add(json);
    }
    page.put("sections", filled);
    return Json.write(page);
  }
}
