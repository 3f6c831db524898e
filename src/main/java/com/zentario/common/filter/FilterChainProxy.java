/*
 * Wraps a configurable set of servlet filters behind one container filter. init reads an XML file
 * named by the "configuration" init parameter, then builds and initialises each listed filter and
 * compiles its include and exclude patterns. For each request, getFilters walks the configured
 * list in order, skipping a filter whose exclude pattern matches and taking it when an include
 * pattern matches. doFilter then runs the picked filters through a VirtualFilterChain before the
 * container's own chain. The filter instances in filterMap are shared by all requests and are
 * destroyed together in destroy.
 */
package com.zentario.common.filter;

import com.zentario.common.util.SpringContextUtil;
import com.zentario.common.util.StringUtil;
import com.zentario.common.util.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 过滤器代理
 */
public class FilterChainProxy implements Filter {
    private static final Logger log = LoggerFactory.getLogger(FilterChainProxy.class);
    
    private FilterChainConfig filterChainConfig;
    /**
     * Filter instances keyed by configured id. getFilters looks them up by the same id, so every
     * id left in filterChainConfig has an entry here.
     */
    private Map<String, Filter> filterMap;
    private ApplicationContext applicationContext;
    
    private PathMatcher pathMatcher;
    
    private ServletContext servletContext;

    @Override
    public void init(javax.servlet.FilterConfig config) throws ServletException {
        this.pathMatcher = new AntPathMatcher();
        this.servletContext = config.getServletContext();
        
        // Must be set before loadConfiguration, since instanceFilter looks filters up in this
        // context.
        this.applicationContext = SpringContextUtil.getWebApplicationContext(config.getServletContext());
        
        String configuration = config.getInitParameter("configuration"); //$NON-NLS-1$
        
        if (configuration == null) {
            throw new ServletException("No configuration to load."); //$NON-NLS-1$
        }
        
        this.filterChainConfig = loadConfiguration(configuration);
    }
    
    private FilterChainConfig loadConfiguration(String configuration) throws ServletException {
        try {
            // The init parameter is a path inside the web application, such as
            // "/WEB-INF/filters.xml", turned into a file system path here.
            String configpath = this.servletContext.getRealPath(configuration);
            FilterChainConfig config = XmlUtil.loadXmlFromFile(FilterChainConfig.class, configpath);
            
            this.filterMap = new HashMap<String, Filter>();
            
            Iterator<FilterConfig> itr = config.getFilters().iterator();
            while (itr.hasNext()){
                FilterConfig cfg = itr.next();
                Filter filter = instanceFilter(cfg.getId(), cfg.getClassName());
                if (filter == null) {
                    log.warn("Cannot instance filter: {}, {}", cfg.getId(), cfg.getClassName()); //$NON-NLS-1$
                    // Dropping the entry from the loaded list keeps getFilters from ever selecting
                    // an id that has no instance in filterMap.
                    itr.remove();
                } else {
                    // Each filter gets its own config built from its id and params, so its init
                    // reads them through the standard FilterConfig interface.
                    filter.init(new VirtualFilterConfig(servletContext, cfg.getId(), cfg.getParamsAsMap()));
                    this.filterMap.put(cfg.getId(), filter);
                    
                    for (PatternConfig pattern : cfg.getIncludes()) {
                        // Patterns are compiled once here, before any request reaches match.
                        pattern.complie();
                    }
                    for (PatternConfig pattern : cfg.getExcludes()) {
                        pattern.complie();
                    }
                }
            }
            
            return config;
        } catch (Exception e) {
            log.error("load filter chain config failed: " + e.getMessage(), e); //$NON-NLS-1$
            throw new ServletException("load filter chain config failed: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /**
     * Lookup order: a Spring bean named by the id, then a bean named by the class name, then the
     * class is loaded and requested from Spring by type. If Spring throws BeansException, a plain
     * no-arg instance is created instead. Any other failure is logged and yields null, which
     * loadConfiguration treats as a filter to skip.
     */
    @SuppressWarnings("rawtypes")
	private Filter instanceFilter(String id, String className) throws ClassNotFoundException {
        Filter filter = null;
        
        if (applicationContext.containsBean(id)) {
            filter = applicationContext.getBean(id, Filter.class);
            log.info("get filter from spring by id: " + id); //$NON-NLS-1$
        } else if (applicationContext.containsBean(className)) {
            filter = applicationContext.getBean(className, Filter.class);
            log.info("get filter from spring by id: " + className); //$NON-NLS-1$
        } else {
            try {
                Class clazz = this.getClass().getClassLoader().loadClass(className);
                try {
                    filter = (Filter) SpringContextUtil.getBean(applicationContext, clazz);
                } catch (BeansException e) {
                    filter = (Filter) clazz.newInstance();
                }
            } catch (Exception e) {
                log.error("error loading filter class {}", className, e); //$NON-NLS-1$
            }
        }
        
        return filter;
    }
    
    protected List<Filter> getFilters(ServletRequest request) {
        String url = getRequestURI((HttpServletRequest)request);
        Map<String, String> params = getRequestParams((HttpServletRequest)request);
        
        List<Filter> filters = new ArrayList<Filter>();
        List<String> filterIds = new ArrayList<String>();
        for (FilterConfig cfg : filterChainConfig.getFilters()) {
            
            boolean excluded = false;
            for (PatternConfig pattern : cfg.getExcludes()) {
                if (match(url, params, pattern)) {
                    excluded = true;
                    log.debug("exclude: " + cfg.getId()); //$NON-NLS-1$
                    break;
                }
            }
            
            if (!excluded) {
                for (PatternConfig pattern : cfg.getIncludes()) {
                    if (match(url, params, pattern)) {
                        filters.add(filterMap.get(cfg.getId()));
                        filterIds.add(cfg.getId());
                        break;
                    }
                }
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("url: {}, params: {}\nfilters: {}", url, params, filterIds);
        }
        
        return filters;
    }

    /**
     * The URL must match first. After that, a pattern without param entries matches on the URL
     * alone; otherwise any single entry is enough. An entry with an empty value needs only the
     * parameter to be present, so "debug" matches "?debug=". An entry with a value needs equality,
     * so action=save matches "?action=save" but not "?action=load".
     */
    protected boolean match(String url, Map<String, String> params, PatternConfig pattern) {
        boolean urlMatched = this.pathMatcher.match(pattern.getUrl(), url);
        if (urlMatched) {
            if (pattern.getParamEntries().isEmpty()) {
                return true;
            }
            
            for (ParamEntry entry : pattern.getParamEntries()) {
                String val = entry.getValue();
                if (StringUtil.isEmpty(val)) {
                    if (params.containsKey(entry.getName())) {
                        return true;
                    }
                } else {
                    if (StringUtil.equals(val, params.get(entry.getName()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Keeps only the first value of each parameter, as getParameter returns it; "?a=1&a=2" gives
     * a=1.
     */
    private Map<String, String> getRequestParams(HttpServletRequest request) {
        Map<String, String> params = new HashMap<String, String>();
        Enumeration keys = request.getParameterNames();
        String key;
        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            params.put(key, request.getParameter(key));
        }
        return params;
    }

    /**
     * Strips the context path so patterns are written relative to the application: "/shop/admin/x"
     * under context "/shop" becomes "/admin/x".
     */
    private String getRequestURI(HttpServletRequest request) {
        String url = request.getRequestURI();
        url = url.substring(request.getContextPath().length());
        return url;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        List<Filter> filters = getFilters(request);
        if (filters == null || filters.isEmpty()) {
            chain.doFilter(request, response);
        } else {
            // A new chain is built per request, since VirtualFilterChain keeps its position in the
            // list as state; after the last picked filter it continues with the container chain.
            VirtualFilterChain newchain = new VirtualFilterChain(chain, filters);
            newchain.doFilter(request, response);
        }
    }

    @Override
    public void destroy() {
        // Each filter is destroyed separately and errors are only logged, so one failing filter
        // does not stop the rest.
        for (Filter filter: filterMap.values()) {
            try {
                filter.destroy();
            } catch (Exception e) {
                log.error("Filter destory error: " + e.getMessage(), e);
            }
        }
    }

}
