package com.ad.linsn.linsnandroidserver;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stand-in for the part of the box's package manager that reads an archive's v1 (JAR) signer
 * certificates, which Robolectric's cannot: it parses the archive through Robolectric and, when
 * GET_SIGNATURES is asked, takes the signers of AndroidManifest.xml from the JDK's verification.
 * An unsigned or unreadable archive gives null, as on the box; an archive info that a test sets
 * itself stands as set. Named in robolectric.properties, so the start and every test use it.
 */
@Implements(ApplicationPackageManager.class)
public class BoxPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        if ((flags & PackageManager.GET_SIGNATURES) == 0
                || getShadowPackageArchiveInfo(archiveFilePath, flags) != null)
            return super.getPackageArchiveInfo(archiveFilePath, flags);
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null)
            return null;
        info.signatures = signers(archiveFilePath);
        return info.signatures == null ? null : info;
    }

    private static Signature[] signers(String archiveFilePath) {
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // the certificates are known once the entry has been read through
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            Certificate[] certificates = manifest.getCertificates();
            if (certificates == null)
                return null;
            Signature[] signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++)
                signatures[i] = new Signature(certificates[i].getEncoded());
            return signatures;
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
    }
}
