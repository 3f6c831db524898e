/*
 * Holds a site's ports, HTTPS flag, domain lists and certificate map, and turns them into lists of
 * access endpoints. Domain names come from the deprecated domainSites list when it has entries,
 * otherwise from the DomainConfig list. Every method here that needs domains goes through
 * getDomainSites, so both sources are read the same way. getSiteEndpoints builds full endpoints
 * for domain and local sites from the current scheme and port, while the mobile, NAT and mapping
 * lists pass through unchanged.
 */
package com.zentario.common.ent.config;

import com.zentario.common.util.CollectionUtil;
import com.zentario.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 功能：站点配置
 */
public class ProductSiteConfig {

    /**
     * http端口
     */
    private Integer httpPort = 80;
    /**
     * https端口
     */
    private Integer httpsPort;
    /**
     * 站点是否使用https
     */
    private boolean https;
    /**
     * 站点域名
     */
    private List<String> localSites = new ArrayList<>();
    /**
     * 站点自定义域名
     * @deprecated 使用{@link #getDomains()}
     */
    @Deprecated
    private List<String> domainSites = new ArrayList<>();

    /**
     * Domain entries used as the fallback source of domain names; getDomainSites reads only their
     * getDomain value.
     */
    private List<DomainConfig> domains = new ArrayList<>();

    /**
     * 移动端站点域名
     */
    @Deprecated
    private List<String> mobileDomainSites = new ArrayList<>();
    /**
     * 映射站点域名
     */
    private List<String> mappingSites = new ArrayList<>();
    /**
     * 私有化网闸映射切换域名 https://intranet.example:444
     */
    private List<String> natSites = new ArrayList<>();

    // 证书
    private Map<String, CertConfig> certs = new HashMap<>();


    /**
     * Hands all five collections to CollectionUtil.isAllEmpty; the domain part goes through
     * getDomainSites, so either a filled legacy list or a non-empty domains list counts as a site.
     */
    public boolean isSiteEmpty() {
        return CollectionUtil.isAllEmpty(localSites, natSites, getDomainSites(), domains, mappingSites);
    }

    public Integer getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(Integer httpPort) {
        this.httpPort = httpPort;
    }

    public Integer getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(Integer httpsPort) {
        this.httpsPort = httpsPort;
    }

    /**
     * Picks the port by the HTTPS flag, so with https true and httpsPort unset this returns null
     * even though httpPort defaults to 80.
     */
    public Integer getPort() {
        return isHttps() ? httpsPort : httpPort;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public List<String> getLocalSites() {
        return localSites;
    }

    public void setLocalSites(List<String> localSites) {
        this.localSites = localSites;
    }

    public List<String> getNatSites() {
        return natSites;
    }

    public void setNatSites(List<String> natSites) {
        this.natSites = natSites;
    }

    public List<String> getDomainSites() {
        // The legacy list wins whenever it has entries; e.g. an empty domainSites and domains for
        // a.com and b.com yields a new list [a.com, b.com], and changing that returned list does
        // not change the config.
        if(CollectionUtil.isNotEmpty(domainSites)) {
            return domainSites;
        }

        return new ArrayList<>(domains.stream().map(d -> d.getDomain()).collect(Collectors.toList()));
    }

    @Deprecated
    public void setDomainSites(List<String> domainSites) {
        this.domainSites = domainSites;
    }

    public List<String> getMobileDomainSites() {
        return mobileDomainSites;
    }

    public void setMobileDomainSites(List<String> mobileDomainSites) {
        this.mobileDomainSites = mobileDomainSites;
    }

    /**
     * 获得所有站点访问端点名称
     */
    public List<String> getSiteEndpoints() {
        List<String> list = new ArrayList<>();
        // Domain and local names are expanded by StringUtil.getEndpoint with the current scheme
        // and port and collected into a set, so the order within each group isn't fixed.
        list.addAll(getDomainSites().stream()
                .map(s -> StringUtil.getEndpoint(s, isHttps(), getPort()))
                .collect(Collectors.toSet()));
        if(mobileDomainSites != null) {
            list.addAll(mobileDomainSites);
        }
        if(natSites != null) {
            list.addAll(natSites);
        }
        if(localSites != null) {
            list.addAll(localSites.stream()
                    .map(s -> StringUtil.getEndpoint(s, isHttps(), getPort()))
                    .collect(Collectors.toSet()));
        }
        if(mappingSites != null) {
            list.addAll(mappingSites);
        }

        // Removes duplicates across groups and keeps the first occurrence, so a name in both the
        // mobile and mapping lists appears once, in the mobile position.
        return list.stream().distinct().collect(Collectors.toList());
    }

    public List<String> getSiteEndpointsWithoutMobile() {
        List<String> list = new ArrayList<>();
        // Unlike getSiteEndpoints, this returns the bare names without scheme or port, leaves out
        // mobile and mapping sites, and does not remove duplicates.
        list.addAll(getDomainSites());
        if(natSites != null) {
            list.addAll(natSites);
        }
        if(localSites != null) {
            list.addAll(localSites);
        }

        return list;
    }

    public List<String> getMappingSites() {
        return mappingSites;
    }

    public void setMappingSites(List<String> mappingSites) {
        this.mappingSites = mappingSites;
    }

    public List<DomainConfig> getDomains() {
        return domains;
    }

    public void setDomains(List<DomainConfig> domains) {
        this.domains = domains;
    }

    public Map<String, CertConfig> getCerts() {
        return certs;
    }

    public void setCerts(Map<String, CertConfig> certs) {
        this.certs = certs;
    }
}
