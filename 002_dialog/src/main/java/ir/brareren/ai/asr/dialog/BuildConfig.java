package ir.brareren.ai.asr.dialog;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "ir.brareren.ai.asr.dialog";
  public static final String BUILD_TYPE = "release";
}
