package ir.brareren.ai.textrecognition;

public final class BuildConfig {
  public static final String LIBRARY_PACKAGE_NAME = "ir.brareren.ai.textrecognition";

  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";
}
