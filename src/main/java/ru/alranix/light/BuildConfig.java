package ru.alranix.light;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ru.alranix.light";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.4.0";
  public static final int VERSION_CODE = 22;
}
