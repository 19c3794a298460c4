package app.telemetry;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * One "rawCapture" masking rule: the URL pattern it applies to, the body actions for request and
 * response, the headers to drop or mask and the URL path segments and query parameters to mask.
 */
public class RuleSet {

    public final Pattern pattern;
    public final Collection<IdentifierKey> requestBodyRules;
    public final Collection<IdentifierKey> responseBodyRules;
    public final Collection<String> excludedHeaders;
    public final Collection<String> maskedHeaders;
    public final Collection<String> maskedUrlParts;

    public RuleSet(Pattern pattern, Collection<IdentifierKey> requestBodyRules, Collection<IdentifierKey> responseBodyRules,
                   Collection<String> headersToExclude, Collection<String> headersToMask,
                   Collection<String> urlPathAndParamsToMask) {
        this.pattern = pattern;
        this.requestBodyRules = requestBodyRules;
        this.responseBodyRules = responseBodyRules;
        this.excludedHeaders = headersToExclude;
        this.maskedHeaders = headersToMask;
        this.maskedUrlParts = urlPathAndParamsToMask;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public Collection<IdentifierKey> getRequestBodyRules() {
        return requestBodyRules;
    }

    public Collection<IdentifierKey> getResponseBodyRules() {
        return responseBodyRules;
    }

    public Collection<String> getExcludedHeaders() {
        return excludedHeaders;
    }

    public Collection<String> getMaskedHeaders() {
        return maskedHeaders;
    }

    public Collection<String> getMaskedUrlParts() {
        return maskedUrlParts;
    }
}
