/*
 * Plain data holder for a version check result: version number, name, download link, a support
 * string and updateNecessary, which is meant to be compared with the three constants declared
 * here. Accessors store and return values unchanged.
 */
package com.solleza.fresh.mall.baen;

public class VersionInfo extends BaseBean {

    /**
     * 0无需更新，1建议更新，2强制更新
     */
    public static final int VERSION_PASS = 0;
    public static final int VERSION_SHOULD_UPDATE = 1;
    public static final int VERSION_MUST_UPDATE = 2;

    private String downloadLink;
    private String name;
    private String support;
    /**
     * Expected to be VERSION_PASS, VERSION_SHOULD_UPDATE or VERSION_MUST_UPDATE, but the setter
     * accepts any int; the default 0 equals VERSION_PASS.
     */
    private int updateNecessary;
    private int version;

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getName() {
        return name;
    }

    public String getSupport() {
        return support;
    }

    public int getUpdateNecessary() {
        return updateNecessary;
    }

    public int getVersion() {
        return version;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSupport(String support) {
        this.support = support;
    }

    public void setUpdateNecessary(int updateNecessary) {
        this.updateNecessary = updateNecessary;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
