/*
 * Checks that VersionInfo's dotted client and JDBC versions are built from its separate part
 * getters, and that the client version and jar name match pom.xml, read from the working
 * directory.
 */
package com.selberix.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class VersionInfoTest {

    @Test
    void versionPartsAgreeWithTheDottedVersionsAndTheBuild() throws Exception {
        assertEquals(VersionInfo.getClientVersion(), VersionInfo.getMajorVersion() + "." + VersionInfo.getMinorVersion()
                + "." + VersionInfo.getPatchNumber() + "." + VersionInfo.getBuildNumber());
        assertEquals(VersionInfo.getJDBCVersion(), VersionInfo.getJDBCMajorVersion() + "." + VersionInfo.getJDBCMinorVersion());
        String pom = Files.readString(Path.of("pom.xml"));
        assertTrue(pom.contains("<version>" + VersionInfo.getClientVersion() + "</version>"));
        // The regex replaces the whole file with the finalName text, so the jar name must be that
        // text plus .jar.
        assertTrue(VersionInfo.getJarFileName().equals(pom.replaceAll("(?s).*<finalName>([^<]*)</finalName>.*", "$1") + ".jar"));
    }
}
