// Part of the stand-in for the host: writes the plain JSON that its page builders answer.
package com.valbevan.fusionreactor.plugin.template.page;

import java.util.Map;

public final class Json {
  private Json() {
  }

  /** Maps, iterables, strings, numbers, booleans and null; anything else is written as its string. */
  public static String write(Object value) {
    StringBuilder out = new StringBuilder();
    if (value == null || value instanceof Number || value instanceof Boolean) {
      out.append(value);
    } else if (value instanceof Map) {
      String sep = "{";
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        out.append(sep).append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
        sep = ",";
      }
      out.append(sep.equals("{") ? "{}" : "}");
    } else if (value instanceof Iterable) {
      String sep = "[";
      for (Object item : (Iterable<?>) value) {
        out.append(sep).append(write(item));
        sep = ",";
      }
      out.append(sep.equals("[") ? "[]" : "]");
    } else {
      out.append('"');
      for (char c : value.toString().toCharArray()) {
        if (c == '"' || c == '\\') out.append('\\').append(c);
        else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
        else out.append(c);
      }
      out.append('"');
    }
    return out.toString();
  }
}
