// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.builder.section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A form, as the list of its fields. */
public class FormSectionBuilder {
  private boolean showHeader = true;
  private final List<Map<String, Object>> fields = new ArrayList<>();

  public void setShowHeader(boolean showHeader) {
    this.showHeader = showHeader;
  }

  public void addDescriptionField(String text) {
    field("description", null, text, null, null);
  }

  public void addTextField(String id, String label, String help, String value) {
    field("text", id, label, help, value);
  }

  public void addBooleanSelector(String id, String label, String help, String on, String off, boolean value) {
    field("boolean", id, label, help, value).put("options", Arrays.asList(on, off));
  }

  public void addPasswordTextField(String id, String label, String help, String pattern, String placeholder,
      String value) {
    Map<String, Object> field = field("password", id, label, help, value);
    field.put("pattern", pattern);
    field.put("placeholder", placeholder);
  }

  public void addButtonField(String id, String label, String help, String function) {
    field("button", id, label, help, null).put("function", function);
  }

  public Map<String, Object> toMap() {
    Map<String, Object> form = new LinkedHashMap<>();
    form.put("showHeader", showHeader);
    form.put("fields", fields);
    return form;
  }

  private Map<String, Object> field(String type, String id, String label, String help, Object value) {
    Map<String, Object> field = new LinkedHashMap<>();
    field.put("type", type);
    field.put("id", id);
    field.put("label", label);
    field.put("help", help);
    field.put("value", value);
    fields.add(field);
    return field;
  }
}
