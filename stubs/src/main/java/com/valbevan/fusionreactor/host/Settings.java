// Part of the stand-in for the host: its settings, over a properties file named at the start.
package com.valbevan.fusionreactor.host;

import com.valbevan.fusionreactor.config.Validation.ConfigurationInvalidException;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Settings implements IConfiguration {
  private final File file;
  private final Properties values = new Properties();
  /** The keys read as numbers: a change that gives one of them a value that is not a number is refused. */
  private final Set<String> numbers = ConcurrentHashMap.newKeySet();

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
    numbers.add(key);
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
  public synchronized void applyChanges(Map<String, String> changes) throws ConfigurationInvalidException {
    for (Map.Entry<String, String> change : changes.entrySet()) {
      String key = change.getKey().replace("__", ".");
      if (numbers.contains(key) && !"__DELETE__".equals(change.getValue()) && !change.getValue().trim().matches("-?\\d{1,9}")) {
        throw new ConfigurationInvalidException(key + " must be a number.");
      }
    }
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
