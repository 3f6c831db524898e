/*
 * Describes one release of a product for a given OS and architecture, along with the files that
 * belong to it. It also offers static helpers that build the release's directory name and order
 * dotted version strings. The instance getVersionDir passes its own fields into the static form.
 * compare parses both strings into int arrays through toVersionPartArray and walks them side by
 * side. os and arch start as "all" and "noarch" until set.
 */
package com.zentario.common.gateway;

import com.zentario.common.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class VersionInfo {
    private String product;
    private String version;
    /**
     * These defaults apply when no setter is called, so getVersionDir on a fresh instance puts
     * "noarch" into the name.
     */
    private String os = "all";
    private String arch = "noarch";

    private com.zentario.common.gateway.FileInfo patchFile;
    private com.zentario.common.gateway.FileInfo updateJar;
    private com.zentario.common.gateway.FileInfo latestInstallFile;
    private com.zentario.common.gateway.FileInfo installScriptFile;
    private com.zentario.common.gateway.FileInfo backupInstallScriptFile;

    public String getVersionDir() {
        return getVersionDir(this.product, this.version, os, arch);
    }

    /**
     * Builds "product-os-arch-version", or "product-os-version" when arch is null or empty.
     * "windows" and "win" in any case both become "windows", and other os values pass through
     * unchanged, case included. Example: ("p", "WIN", "x64", "1.2") gives "p-windows-x64-1.2", and
     * ("p", "linux", "", "1.2") gives "p-linux-1.2".
     */
    public static String getVersionDir(String product,String version, String os, String arch) {


        if ("windows".equalsIgnoreCase(os) || "win".equalsIgnoreCase(os)) {
            os = "windows";
        }

        if (StringUtil.isEmpty(arch)) {
            return product + "-" + os + "-" + version;
        } else {
            return product + "-" + os + "-" + arch + "-" + version;
        }

    }


    public String getVersion() {
        return version;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getArch() {
        return arch;
    }

    public void setArch(String arch) {
        this.arch = arch;
    }


    /**
     * Builds a new set on each call, holding patchFile and, when not null, updateJar. The
     * latest-install and install-script files are not included.
     */
    public Set<com.zentario.common.gateway.FileInfo> getFileInfos() {
        Set<com.zentario.common.gateway.FileInfo> set = new HashSet<>();
        set.add(patchFile);
        if (updateJar != null) {
            set.add(updateJar);
        }
        return set;
    }


    public com.zentario.common.gateway.FileInfo getPatchFile() {
        return patchFile;
    }

    public void setPatchFile(com.zentario.common.gateway.FileInfo patchFile) {
        this.patchFile = patchFile;
    }

    public com.zentario.common.gateway.FileInfo getUpdateJar() {
        return updateJar;
    }

    public void setUpdateJar(com.zentario.common.gateway.FileInfo updateJar) {
        this.updateJar = updateJar;
    }


    public com.zentario.common.gateway.FileInfo getLatestInstallFile() {
        return latestInstallFile;
    }

    public void setLatestInstallFile(com.zentario.common.gateway.FileInfo latestInstallFile) {
        this.latestInstallFile = latestInstallFile;
    }

    public com.zentario.common.gateway.FileInfo getInstallScriptFile() {
        return installScriptFile;
    }

    public void setInstallScriptFile(com.zentario.common.gateway.FileInfo installScriptFile) {
        this.installScriptFile = installScriptFile;
    }

    /**
     * Orders dotted versions part by part as integers, so "1.10" ranks above "1.9"; the result is
     * negative, zero or positive. When one string is a prefix of the other, the longer one is
     * greater, so "1.2" against "1.2.0" gives -1.
     */
    public static int compare(String version1, String version2) {
        int[] parts1 = toVersionPartArray(version1);
        int[] parts2 = toVersionPartArray(version2);


        for (int i = 0; i < parts1.length; i++) {
            // parts2 has run out while every earlier part was equal, so version1 has more parts
            // and is the greater.
            if (i >= parts2.length) {
                //if parts1.length > parts2.length
                return 1;
            }

            int ret = Integer.compare(parts1[i], parts2[i]);
            if (ret != 0) {
                return ret;
            }

        }

        if (parts1.length == parts2.length) {
            return 0;
        }
        if (parts1.length < parts2.length) {
            return -1;
        }

        return 1;

    }


    /**
     * Splits on literal dots and parses each part with Integer.parseInt. A part that is empty or
     * not a decimal integer, as in "1..2" or "1.2-beta", throws NumberFormatException, and a null
     * version throws NullPointerException.
     */
    private static int[] toVersionPartArray(String version) {
        String[] parts = version.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }

        return numbers;

    }

    public com.zentario.common.gateway.FileInfo getBackupInstallScriptFile() {
        return backupInstallScriptFile;
    }

    public void setBackupInstallScriptFile(com.zentario.common.gateway.FileInfo backupInstallScriptFile) {
        this.backupInstallScriptFile = backupInstallScriptFile;
    }


    /**
     * equals and hashCode both use product, version, os, arch, patchFile and updateJar. The
     * latest-install and both install-script files affect neither, and the two methods must keep
     * the same field set to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VersionInfo that = (VersionInfo) o;

        if (product != null ? !product.equals(that.product) : that.product != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (os != null ? !os.equals(that.os) : that.os != null) return false;
        if (arch != null ? !arch.equals(that.arch) : that.arch != null) return false;
        if (patchFile != null ? !patchFile.equals(that.patchFile) : that.patchFile != null) return false;
        return updateJar != null ? updateJar.equals(that.updateJar) : that.updateJar == null;

    }

    @Override
    public int hashCode() {
        int result = product != null ? product.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (os != null ? os.hashCode() : 0);
        result = 31 * result + (arch != null ? arch.hashCode() : 0);
        result = 31 * result + (patchFile != null ? patchFile.hashCode() : 0);
        result = 31 * result + (updateJar != null ? updateJar.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VersionInfo{" +
                "version='" + version + '\'' +
                ", os='" + os + '\'' +
                ", arch='" + arch + '\'' +
                ", patchFile=" + patchFile +
                ", updateJar=" + updateJar +
                '}';
    }
}
