// Part of the stand-in for the host: its settings, over a properties file named at the start.
package com.valbevan.fusionreactor.host;

import com.valbevan.fusionreactor.config.osgi.IConfiguration;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;

public class Settings implements IConfiguration {
  private final File file;
  private final Properties values = new Properties();

  public Settings(File file) throws IOException {
    this.file = file;
    try (InputStream in = new FileInputStream(file)) {
      values.load(in);
    }
  }

  @Override
  public String getStringValue(String key) {
    return values.getProperty(key);
  }

  @Override
  public int getIntValue(String key) {
    String value = getStringValue(key);
    return value == null ? 0 : Integer.parseInt(value.trim());
  }

  @Override
  public boolean getBooleanValue(String key) {
    return Boolean.parseBoolean(getStringValue(key));
  }

  @Override
  public String getEncodedValue(String key) {
    String value = getStringValue(key);
    return value == null ? null : Des.dec(value);
  }

  @Override
  public synchronized void applyChanges(Map<String, String> changes) {
    for (Map.Entry<String, String> change : changes.entrySet()) {
      String key = change.getKey().replace("__", ".");
      if ("__DELETE__".equals(change.getValue())) values.remove(key);
      else values.setProperty(key, change.getValue());
    }
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, "host stand-in settings");
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
