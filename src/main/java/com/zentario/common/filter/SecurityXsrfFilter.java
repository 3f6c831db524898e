/*
 * Checks a CSRF token on each request. The token is loaded from the repository, or generated and
 * saved when none exists, and is stored with the response as request attributes for later code.
 * Requests the exemption matcher accepts go straight on. All others must send the same token in
 * its header, or failing that in its parameter; otherwise the access-denied handler answers and
 * the chain stops. The default matcher exempts GET, HEAD, TRACE and OPTIONS and a few path
 * families such as login and /api/ paths.
 */
package com.zentario.common.filter;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.security.web.csrf.CsrfToken;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.InvalidCsrfTokenException;
import org.springframework.security.web.csrf.MissingCsrfTokenException;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.security.web.util.matcher.RegexRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 填入 request.setAttribute(CsrfToken.class.getName(), csrfToken); request.setAttribute(csrfToken.getParameterName(), csrfToken); request.setAttribute(HttpServletResponse.class.getName(), httpResponse);
 */
public class SecurityXsrfFilter extends OncePerRequestFilter {

    private final Log logger = LogFactory.getLog(getClass());
    
    /**
     * Matched against the whole path case-insensitively, so "login" anywhere counts:
     * "/user/LoginPage" and "/auth/login" are both exempt.
     */
    private static final String LOGIN_URL_PATTERN = ".*login.*";
    private static final String API_URL_PATTERN = "^/api/.*";
    private static final String CLI_URL_PATTERN = "^/cli.*";
    private static final String LICENSE_INFO_URL_PATTERN = "^/license/info.*";
    private static final String MESSAGE_GET_URL_PATTERN = "^/messageCenter/getMessage.*";
    /**
     * Anchored so only the exact method names pass; "GETX" would not.
     */
    private static final Pattern ALLOWED_METHODS_PATTERN = Pattern.compile("^(GET|HEAD|TRACE|OPTIONS)$");
    private static final Pattern LOGIN_PATH_PATTERN = Pattern.compile(LOGIN_URL_PATTERN, Pattern.CASE_INSENSITIVE);
    private static final RequestMatcher DEFAULT_CSRF_MATCHER = new CsrfSecurityRequestMatcher();

    private final CsrfTokenRepository tokenRepository;

    /**
     * A match here exempts the request from the token check; the setter below can replace it.
     */
    private RequestMatcher requireCsrfProtectionMatcher = DEFAULT_CSRF_MATCHER;

    private AccessDeniedHandler accessDeniedHandler = new AccessDeniedHandlerImpl();


    public SecurityXsrfFilter(CsrfTokenRepository csrfTokenRepository) {
        this.tokenRepository = csrfTokenRepository;
    }


	public void setAccessDeniedHandler(AccessDeniedHandler accessDeniedHandler) {
        this.accessDeniedHandler = accessDeniedHandler;
    }


	public void setRequireCsrfProtectionMatcher(RequestMatcher requireCsrfProtectionMatcher) {
        this.requireCsrfProtectionMatcher = requireCsrfProtectionMatcher;
    }

    @Override
    public void doFilterInternal(
            HttpServletRequest httpRequest,
            HttpServletResponse httpResponse,
            FilterChain filterChain)
            throws IOException, ServletException {
    	// Exposed as an attribute so later code holding only the request can reach the response.
    	httpRequest.setAttribute(HttpServletResponse.class.getName(), httpResponse);
        CsrfToken csrfToken = this.tokenRepository.loadToken(httpRequest);
        // Remembered so a failed check can report a missing token rather than a wrong one.
        boolean missingToken = csrfToken == null;
        if (missingToken) {
        	csrfToken = this.tokenRepository.generateToken(httpRequest);
        	this.tokenRepository.saveToken(csrfToken, httpRequest, httpResponse);
        }
        httpRequest.setAttribute(CsrfToken.class.getName(), csrfToken);
        // Also stored under the parameter name, so views can read the token by the same name a
        // form field uses.
        httpRequest.setAttribute(csrfToken.getParameterName(), csrfToken);
        // a match means the request is exempt from the token check
        if (this.requireCsrfProtectionMatcher.matches(httpRequest)) {
        	filterChain.doFilter(httpRequest, httpResponse);
        	return;
        }
        // The header takes precedence, and the parameter is read only when the header is absent,
        // so a wrong header value is not rescued by a correct parameter.
        String actualToken = httpRequest.getHeader(csrfToken.getHeaderName());
        if (actualToken == null) {
            actualToken = httpRequest.getParameter(csrfToken.getParameterName());
        }
        // A request that sent neither header nor parameter gives null here and fails the
        // comparison.
        if (!csrfToken.getToken().equals(actualToken)) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Invalid CSRF token found for "
                        + UrlUtils.buildFullRequestUrl(httpRequest));
            }
            if (missingToken) {
                this.accessDeniedHandler.handle(httpRequest, httpResponse,
                        new MissingCsrfTokenException(actualToken));
            } else {
                this.accessDeniedHandler.handle(httpRequest, httpResponse,
                        new InvalidCsrfTokenException(csrfToken, actualToken));
            }
            return;
        }
        
        filterChain.doFilter(httpRequest, httpResponse);
    }

    private static final class CsrfSecurityRequestMatcher implements RequestMatcher {
        private final RegexRequestMatcher apiMatcher = new RegexRequestMatcher(API_URL_PATTERN, null);
        private final RegexRequestMatcher licenseInfoMatcher = new RegexRequestMatcher(LICENSE_INFO_URL_PATTERN, null);
        private final RegexRequestMatcher messageGetMatcher = new RegexRequestMatcher(MESSAGE_GET_URL_PATTERN, null);
        private final RegexRequestMatcher cliMatcher = new RegexRequestMatcher(CLI_URL_PATTERN, null);

        @Override
        public boolean matches(HttpServletRequest request) {
	        // Safe methods are exempt regardless of path.
	        if (ALLOWED_METHODS_PATTERN.matcher(request.getMethod()).matches()) {
	            return true;
	        }
	        // Any one exempt path suffices; the regex matchers are built with no method, so they
	        // match requests of any method.
	        return matchesLoginPath(request) || apiMatcher.matches(request) || cliMatcher.matches(request) || 
	        	licenseInfoMatcher.matches(request) || messageGetMatcher.matches(request);
        }

        /**
         * Rebuilds the path from the servlet path and path info, treating a null servlet path as
         * empty: servlet path "/auth" with path info "/login" gives "/auth/login", which matches.
         */
        private boolean matchesLoginPath(HttpServletRequest request) {
            String path = request.getServletPath();
            if (path == null) {
                path = "";
            }
            String pathInfo = request.getPathInfo();
            if (pathInfo != null) {
                path = path + pathInfo;
            }
            return LOGIN_PATH_PATTERN.matcher(path).matches();
        }
    }
}
