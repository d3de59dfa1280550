// Stand-in for the host's API: only the members that the plug-in calls.
package com.valbevan.fusionreactor.plugin.template.page;

import java.util.LinkedHashMap;
import java.util.Map;

/** The answer to a command: success or error, with a title and a message, shown on the page or as a toast. */
public class ResponsePage {
  public enum Location {
    page, toast
  }

  private final boolean success;
  private String title;
  private final String message;
  private Location location = Location.page;

  private ResponsePage(boolean success, String title, String message) {
    this.success = success;
    this.title = title;
    this.message = message;
  }

  public static ResponsePage successResponse(String message) {
    return new ResponsePage(true, null, message);
  }

  public static ResponsePage errorResponse(String message) {
    return new ResponsePage(false, null, message);
  }

  public static ResponsePage errorResponse(String title, String message) {
    return new ResponsePage(false, title, message);
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public String toJSONString() {
    Map<String, Object> json = new LinkedHashMap<>();
    json.put("success", success);
    json.put("title", title);
    json.put("message", message);
    json.put("location", location.name());
    return Json.write(json);
  }
}
