package com.selberix.util;

/**
 * <p/>
 * The <code>VersionInfo</code> class provides static methods that return the version information compiled into
 * this client library.
 * </p>
 */
public class VersionInfo {

    /**
     * Dotted as major.minor.patch.build: 2017.1.0.792 is MAJOR_VERSION 2017, MINOR_VERSION 1,
     * PATCH_NUMBER 0 and BUILD_NUMBER 792. Nothing ties these together, so change all five at
     * once.
     */
    @SuppressWarnings("WeakerAccess")
    private static final String CLIENT_VERSION = "2017.1.0.792";

    @SuppressWarnings("WeakerAccess")
    private static final int MAJOR_VERSION = 2017;

    @SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
    private static final int MINOR_VERSION = 1;

    @SuppressWarnings("WeakerAccess")
    private static final int BUILD_NUMBER = 792;

    @SuppressWarnings("WeakerAccess")
    private static final int PATCH_NUMBER = 0;

    @SuppressWarnings("WeakerAccess")
    private static final String JAR_FILE_NAME = "cachejdbc.jar";

    /**
     * Must agree with JDBC_MAJOR_VERSION and JDBC_MINOR_VERSION: "4.2" is 4 and 2.
     */
    @SuppressWarnings("WeakerAccess")
    private static final String JDBC_VERSION = "4.2";

    @SuppressWarnings("WeakerAccess")
    private static final int JDBC_MAJOR_VERSION = 4;

    @SuppressWarnings("WeakerAccess")
    private static final int JDBC_MINOR_VERSION = 2;

    /**
     * Plain text that is never parsed or computed at run time, so compiledAt() returns this exact
     * string.
     */
    @SuppressWarnings("WeakerAccess")
    private static final String COMPILED_AT = "Tue 03/21/2017 11:18:30.19";

    /**
     * Get JDBCVersion.
     *
     * @return The String JDBC Version compiled into this client library.
     */
    public static final String getJDBCVersion() {
        return JDBC_VERSION;
    }

    /**
     * Get JDBCMajorVersion.
     *
     * @return The int JDBC Major Version compiled into this client library.
     */
    public static final int getJDBCMajorVersion() {
        return JDBC_MAJOR_VERSION;
    }

    /**
     * Get JDBCMinorVersion.
     *
     * @return The int JDBC Minor Version compiled into this client library.
     */
    public static final int getJDBCMinorVersion() {
        return JDBC_MINOR_VERSION;
    }

    /**
     * Get MinorVersion.
     *
     * @return The int Minor Version compiled into this client library
     */
    @SuppressWarnings("unused")
    public static final int getMinorVersion() {
        return MINOR_VERSION;
    }

    /**
     * Get MajorVersion.
     *
     * @return The int Major Version as compiled into this client library
     */
    public static final int getMajorVersion() {
        return MAJOR_VERSION;
    }

    /**
     * Get BuildNumber.
     *
     * @return The int Build that this client library was compiled from.
     */
    public static final int getBuildNumber() {
        return BUILD_NUMBER;
    }

    /**
     * Get PatchNumber.
     *
     * @return The int Patch that this client library was compiled with.
     */
    @SuppressWarnings("unused")
    public static final int getPatchNumber() {
        return PATCH_NUMBER;
    }

    @SuppressWarnings("unused")
    public static final String getClientVersion() {
        return CLIENT_VERSION;
    }

    /**
     * Callers read these private constants only through getters, so changing a value here reaches
     * them without recompiling their code.
     */
    public static final String getJarFileName() {
        return JAR_FILE_NAME;
    }

    public static final String compiledAt() {
        return COMPILED_AT;
    }
}
