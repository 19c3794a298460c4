/*
 * Reads the rawCapture configuration into an ordered list of FiltersModel rules and a list of
 * RuleSet masking rules. It then answers which rule, if any, admits a captured HTTP transaction or
 * URL, and which masking rules apply to a URL. Rule lookup is first-match in list order, and a
 * rule admits an event only when sampling, status code, host and URL regex, and both content-type
 * checks all pass. The static caseInsensitive flag is shared by every instance: it is set while
 * filter rules are parsed and read whenever a URL or masking regex is compiled.
 */
package app.capture;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import config.ConfigNode;
import config.ConfigNodes;
import config.ConfigSource;
import config.MapConfigNode;
import config.SessionConfigManager;

import logging.Logger;
import logging.LoggerFactory;

import app.telemetry.IdentifierKey;
import app.telemetry.RuleSet;

import app.telemetry2.CollectionUtils;
import app.telemetry2.ConfigParser;

/**
 * Turns the "rawCapture" config into an ordered list of filter rules and a list of masking rules;
 * applyConfig replaces both together.
 */
public class PayloadFilter implements ConfigSource {

    public static final Logger logger = LoggerFactory.getLogger(PayloadFilter.class);

    /**
     * Codes 400 to 417 and 500 to 505 are used when a rule has no statusCodes entry; a rule whose
     * code collection is empty instead admits any code.
     */
    public static final Collection<Integer> defaultStatusCodes = Arrays.asList(
            400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415, 416, 417, // 4xx client errors
            500, 501, 502, 503, 504, 505); // 5xx server errors

    /**
     * matchesUrl rejects any URL in which this text appears, whatever the rule says; the pattern
     * has no case flag, so only this exact lowercase text matches.
     */
    public static final Pattern thickClientPattern = Pattern.compile("thickclient") ; // DO NOT DISABLE OR UPDATE
    /**
     * Shared across instances: parseFilterRules resets it from caseSensitiveRegex on every parse,
     * and parseUrlPatterns and parseMaskingRules read it when compiling.
     */
    public static boolean caseInsensitive = true;


    /**
     * Maps masking action names to codes; getActionType returns 0 for any other name.
     */
    public static final Map<String, Integer> actionTypes = new HashMap<String, Integer>();
    static {
        actionTypes.put("dropPayload", 1);
        actionTypes.put("maskField", 2);
    }

    public Collection<RuleSet> maskingRules = new ArrayList<RuleSet>();

    /*
     * DO NOT DISABLE OR UPDATE
     */
    public final List<Pattern> defaultPatterns = new ArrayList<Pattern>();

    //Filter Rules
    public List<FiltersModel> filterRules = new ArrayList<FiltersModel>();

    public PayloadFilter() {
        defaultPatterns.add(0, thickClientPattern);
    }

    @Override
    public Collection<Integer> getConfigKeys() {
        return ConfigNode.CONFIG_IDS;
    }

    @Override
    public void applyConfig(ConfigNode baseConfig)  {
        // The comparison is by identity, so only the shared empty node is skipped; any other node
        // replaces the masking rules first and then the filter rules.
        if (baseConfig != ConfigNodes.empty()) {
            maskingRules = parseMaskingRules(baseConfig);
            loadFilterRules(baseConfig);
        }
    }

    /*
     * Load filter rule grammar
     */
    public final void loadFilterRules(ConfigNode baseConfig) {
        // Reset before parsing, so an exception partway through leaves no rules rather than the
        // previous ones.
        this.filterRules = new ArrayList<FiltersModel>();
        ConfigNode filters = baseConfig.getNode("rawCapture");
        // An empty rawCapture node skips the legacy merge and still produces one default rule in
        // parseFilterRules.
        if (!filters.isEmpty()) {
            filters = withLegacyFilterRules(filters);
        }
        this.filterRules = parseFilterRules(filters);
    }

    @SuppressWarnings("unchecked")
    public final ConfigNode withLegacyFilterRules(ConfigNode filters) {
        // When filteringRules is present, any root-level hosts, statusCodes, contentType or
        // urlRegex values are gathered into one extra rule, with urlRegex renamed to
        // urlRegexToExclude, and a new node is built over the map. Without filteringRules, or with
        // none of those root keys, the given node is returned.
        Map<String, Object> config = filters.toMap();
        if (config.containsKey("filteringRules")) {
            // encapsulate root rules inside filteringRules
            Map<String, Object> rootRules = new HashMap<String, Object>();
            if (config.containsKey("hosts")) {
                rootRules.put("hosts", config.get("hosts"));
            }
            if (config.containsKey("statusCodes")) {
                rootRules.put("statusCodes", config.get("statusCodes"));
            }
            if (config.containsKey("contentType")) {
                rootRules.put("contentType", config.get("contentType"));
            }
            if (config.containsKey("urlRegex")) {
                rootRules.put("urlRegexToExclude", config.get("urlRegex"));
            }
            if (!CollectionUtils.isMapEmpty(rootRules)) {
                ((Collection<Object>)config.get("filteringRules")).add(rootRules);
                filters = new MapConfigNode(config, 0, ConfigParser.getInstance());
            }
        }
        return filters;
    }

    @SuppressWarnings("unchecked")
    public final List<FiltersModel> parseFilterRules(ConfigNode filters) {
        // An absent caseSensitiveRegex reads as false, so regexes are case-insensitive by default;
        // this runs before any rule's patterns are compiled below.
        caseInsensitive = !filters.getValue("caseSensitiveRegex", Boolean.FALSE); // will be true by default
        // The root maxPayLoadSize, defaulting to 4096, is inherited by each rule that lacks its
        // own.
        int defaultMaxPayload = filters.getValue("maxPayLoadSize", 4096);
        Collection<ConfigNode> filterRulesRaw = filters.getNodes("filteringRules");
        List<FiltersModel> configuredFilterRules = new ArrayList<FiltersModel>();

        // Either branch adds at least one rule, so a completed parse never leaves the list empty:
        // one rule per filteringRules entry in config order, or one default rule built from the
        // root keys.
        if(!CollectionUtils.isEmpty(filterRulesRaw)) {
            for (ConfigNode rule : filterRulesRaw) {
                configuredFilterRules.add(createRule(rule, defaultMaxPayload));
            }
        } else {
            configuredFilterRules.add(createDefaultRule(filters, defaultMaxPayload));
        }

        return configuredFilterRules;
    }

    public final boolean hasIncludeAndExcludeRegex(FiltersModel rule) {
        return !CollectionUtils.isEmpty(rule.getUrlRegexToInclude()) && !CollectionUtils.isEmpty(rule.getUrlRegexToExclude());
    }

    public final boolean hasIncludeRegexOnly(FiltersModel rule) {
        return !CollectionUtils.isEmpty(rule.getUrlRegexToInclude()) && CollectionUtils.isEmpty(rule.getUrlRegexToExclude());
    }

    public final boolean hasExcludeRegex(FiltersModel rule) {
        // True whenever exclude patterns exist, whether or not include patterns do; isUrlFiltered
        // checks the include-only case first.
        return !CollectionUtils.isEmpty(rule.getUrlRegexToExclude());
    }

    public final boolean hasNoUrlRegex(FiltersModel rule) {
        return CollectionUtils.isEmpty(rule.getUrlRegexToInclude()) && CollectionUtils.isEmpty(rule.getUrlRegexToExclude());
    }

    public final int getSampleRate(ConfigNode rule) {
        // Missing values default to 100, and anything outside 0 to 100 becomes 100, so 150 and -5
        // both mean always sample.
        Integer sampleRate = rule.getValue("sampleRate", 100);

        //if sampling does not fall within set valid range
        if (sampleRate == null || sampleRate < 0
                || sampleRate > 100) {
            sampleRate = 100; //always log
        }
        return sampleRate;
    }

    /*
     Function to filter the event based on URL and status code.
     Returns the first rule whose conditions the event meets.
    */
    @SuppressWarnings("unchecked")
    public FiltersModel findMatchingRule(HttpTransaction event) throws IOException {
        // Order in filterRules is priority; the first rule that admits the event wins, and null
        // means none did.
        for (FiltersModel rule : filterRules) {
            if (matchesEvent(rule, event)) {
                return rule;
            }
        }
        return null;
    }

    /*
     Function to find a rule from the list of rules for a URL when the status code is not available
    */
    public FiltersModel findRuleForUrl(URL url) {
        // Checks only the thickClient text, host and URL regexes, skipping sampling, status codes
        // and content types.
        for (FiltersModel rule : filterRules) {
            if (matchesUrl(rule, url)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Confirms whether payload filter actually filter pay load according to filter parameters
     * @param rule filter rule to check against
     * @param event Content Network Event
     * @return true if the event passes all checks of the rule
     * @throws IOException to catch IO issues
     */
    @SuppressWarnings("unchecked")
    public final boolean matchesEvent(FiltersModel rule, HttpTransaction event) throws IOException {
        // A fresh draw is made for each rule evaluated, so an event rejected by one rule's
        // sampling gets a new draw against the next rule.
        int samplePercent = SessionConfigManager.randomPercent();
        int responseCode = event.fetchResponseCode();
        URL url = event.getUrl();
        List<String> requestContentTypeList = null;
        List<String> responseContentTypeList = null;

        // A length of 0 or -1 leaves the list null, and matchesContentType then lets the event
        // pass.
        if (event.getRequestContentLength() > 0) { // parse request headers ONLY when request body length > 0
            // The key is looked up with this exact spelling in a case-sensitive map.
            Object contentType = event.getRequestHeaders().get("Content-Type");

            if (contentType instanceof List<?>) {
                requestContentTypeList = (List<String>) contentType;
            }
        }

        if(event.getResponseContentLength() > 0) { // parse response headers ONLY when response body length > 0
            Object contentType = event.getResponseHeaders().get("Content-Type");
            if (contentType instanceof List<?>) {
                responseContentTypeList = (List<String>) contentType;
            }
        }

        // Every check runs even after one fails, so each reason for rejection gets its own debug
        // line.
        boolean sampled = isSampled(rule, samplePercent);
        boolean validCode = matchesStatusCode(rule, responseCode);
        boolean validUrl = matchesUrl(rule, url);
        boolean validRequestCt = matchesContentType(rule, requestContentTypeList);
        boolean validResponseCt = matchesContentType(rule, responseContentTypeList);

        if (!sampled) {
            logger.log('d', "Event is filtered out due to sampleRatio:%d > filterModelSampleRatio: %d",
                    samplePercent, rule.getSampleRate());
        }

        if (!validCode) {
            logger.log('d', "Event is filtered out due to response code %d", responseCode);
        }

        if (!validUrl) {
            logger.log('d', "Event is filtered out due to url %s", url);
        }

        if (!validRequestCt) {
            logger.log('d', "Event is filtered out due to request content type %s", requestContentTypeList);
        }

        if (!validResponseCt) {
            logger.log('d', "Event is filtered out due to response content type %s", responseContentTypeList);
        }

        if(sampled && validCode && validUrl && validRequestCt && validResponseCt) {
            return true;
        }
        return false;
    }

    public final boolean matchesStatusCode(FiltersModel rule, int statusCode) {
        if(rule.getStatusCodes().isEmpty() || rule.getStatusCodes().contains(statusCode)) {
            return true;
        }
        return false;
    }

    public final boolean matchesHost(FiltersModel rule, String host) {
        if(CollectionUtils.isEmpty(rule.getHosts())) {
            return true;
        }
        // Hosts match by substring: an allowed entry api admits any host containing api. A null
        // host fails once the rule lists hosts.
        if (host != null) {
            for (String allowedHost : rule.getHosts()) {
                if (host.contains(allowedHost)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final boolean matchesUrl(FiltersModel rule, URL url) {
        if(url == null) {
            return false;
        }
        String hostUrl = url.toString();

        // The thickClient text is searched for anywhere in the full URL string, and a match
        // rejects the URL before the host check.
        if(!TextUtils.isEmpty(hostUrl) && !thickClientPattern.matcher(hostUrl).find()) {
            if(!matchesHost(rule, url.getHost())) {
                return false;
            }
            return !isUrlFiltered(url.toString(), rule);
        } else {
            logger.log('w'," filter out empty OR thickClient url =%s", url);
            return false;
        }
    }

    public final boolean matchesContentType(FiltersModel rule, List<String> ct) {
        // A rule without content types, or an event without a content type list, passes, so a
        // missing header never excludes an event.
        if(CollectionUtils.isEmpty(rule.getContentTypes()) ||
                CollectionUtils.isEmpty(ct)) {
            return true;
        }
        // Substring match: allowed json admits application/json; charset=utf-8.
        for (String contentType : ct) {
            for (String allowedContentType : rule.getContentTypes()) {
                if(contentType.contains(allowedContentType)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isSampled(FiltersModel rule, int samplePercent) {
        // The draw is 1 to 100 and passes when it is at most the rule's rate, so a rate of 0
        // never passes and 100 always does.
        if (rule.getSampleRate() < samplePercent) {
            return false;
        }
        return true;
    }

    /**
     * check if URL are part of include/exclude filter
     * @param url URL to check
     * @param rule rule holding the include/exclude patterns
     * @return true if a payload needs to be filtered
     */
    public final boolean isUrlFiltered(String url, FiltersModel rule) {

        // With include patterns only, the URL is filtered unless one of them matches. Once any
        // exclude pattern exists, the include list is ignored and the URL is filtered only if an
        // exclude pattern matches. For example, include /api/ filters a URL ending in /home.
        if(hasNoUrlRegex(rule)) { // none
            return false;
        } else if(hasIncludeRegexOnly(rule)) { // include only
            return !matchesAnyPattern(url, rule.getUrlRegexToInclude());
        } else if(hasExcludeRegex(rule)) { //include & exclude OR exclude
            warnOnConflictingRegex(rule);
            return matchesAnyPattern(url, rule.getUrlRegexToExclude());
        }
        return false;
    }


    /**
     * Only logs; the choice of exclude-only behavior is made in isUrlFiltered.
     */
    public final void warnOnConflictingRegex(FiltersModel rule) {
        // warn in logs if both urlRegexToInclude & urlRegexToExclude are set
        if(hasIncludeAndExcludeRegex(rule)) {
            logger.log('s',"error rawConfig contains both urlRegexToInclude and " +
                    "urlRegexToExclude applying urlRegexToExclude logic ONLY");
        }
    }

    public final boolean matchesAnyPattern(String url, Collection<Pattern> patterns) {
        // find() matches the pattern anywhere in the URL, not against the whole string; a pattern
        // that throws is logged and the next is tried.
        for (Pattern pattern : patterns) {
            try {
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    logger.log('d', " filter Payload event for matcher=%s", matcher);
                    return true;
                }
            } catch (Exception e) {
                logger.log('e', "failed to matches for url=%s", url);
            }
        }
        return false;
    }

    public List<RuleSet> findMaskingRules(String url) {
        // Null or empty input gives an immutable empty list.
        if (TextUtils.isEmpty(url)) {
            logger.log('w',"filter out empty url =%s", url);
            return Collections.emptyList();
        }

        List<RuleSet> maskerList = new ArrayList<RuleSet>();
        // Unlike filter rules, every masking rule whose pattern is found in the URL is returned,
        // in configuration order.
        for (RuleSet masker:maskingRules) {
            try {
                Matcher matcher = masker.getPattern().matcher(url);
                if ( matcher != null && matcher.find()) {
                    logger.log('d', "filter Payload event for matcher=%s", matcher);
                    maskerList.add(masker);
                }
            } catch (Exception e) {
                logger.log('e', "failed to matches for url=%s", url);
            }
        }

        return maskerList;
    }

    @SuppressWarnings("unchecked")
    public final FiltersModel createRule(ConfigNode filters, int defaultMaxPayLoadSize) {
        // Per-rule values override the inherited size. Missing statusCodes fall back to the
        // default error codes, and missing hosts or content types fall back to empty sets, which
        // match anything.
        int maxPayLoadSize = filters.getValue("maxPayLoadSize", defaultMaxPayLoadSize);
        int filterModelSampleRate = getSampleRate(filters); // default 100

        Collection<Integer> statusCodes = filters.getCollection("statusCodes", defaultStatusCodes);
        Collection<String> hosts = filters.getCollection("hosts", Collections.<String>emptySet());
        Collection<String> contentTypes = filters.getCollection("contentType", Collections.<String>emptySet());

        List<Pattern> urlRegexToInclude = parseUrlPatterns("urlRegexToInclude", filters);
        List<Pattern> urlRegexToExclude = parseUrlPatterns("urlRegexToExclude", filters);

        return new FiltersModel(maxPayLoadSize,
                filterModelSampleRate,
                statusCodes,
                hosts,
                contentTypes,
                urlRegexToInclude,
                urlRegexToExclude);
    }

    @SuppressWarnings("unchecked")
    public final FiltersModel createDefaultRule(ConfigNode filters, int defaultMaxPayLoadSize) {

        // The default rule samples everything, has no include patterns and treats the legacy root
        // urlRegex list as exclude patterns.
        Collection<Integer> statusCodes = filters.getCollection("statusCodes", defaultStatusCodes);
        Collection<String> hosts = filters.getCollection("hosts", Collections.<String>emptySet());
        Collection<String> contentTypes = filters.getCollection("contentType", Collections.<String>emptySet());

        // legacy "urlRegex" patterns act as exclude patterns
        List<Pattern> urlRegexToExclude = parseUrlPatterns("urlRegex", filters);

        return new FiltersModel(defaultMaxPayLoadSize,
                100,
                statusCodes,
                hosts,
                contentTypes,
                Collections.EMPTY_LIST,
                urlRegexToExclude);
    }

    @SuppressWarnings("unchecked")
    public final List<Pattern> parseUrlPatterns(String key, ConfigNode filters) {
        // Each regex compiles with the caseInsensitive value current at that moment; an invalid
        // one is logged and left out rather than failing the rule.
        Collection<String> filterPatterns = filters.getCollection(key, Collections.<String>emptySet());

        List<Pattern> patterns = new ArrayList<Pattern>();
        for (String regex : filterPatterns) {
            try {
                Pattern pattern = Pattern.compile(regex, caseInsensitive ? Pattern.CASE_INSENSITIVE : 0);
                patterns.add(pattern);
            } catch (Exception e) {
                logger.log('e', "failed to compile regular expression=%s", regex);
            }
        }

        if (patterns.isEmpty()) {
            logger.log('d', "no urls in key: %s, regular expression filter received", key);
        } else {
            logger.log('d', "received new url in key: %s filters =%s", key, defaultPatterns);
        }

        return patterns;
    }

    @SuppressWarnings("unchecked")
    public final Collection<RuleSet> parseMaskingRules(ConfigNode filters) {
        Collection<RuleSet> rules = new ArrayList<RuleSet>();

        // Expects the whole base configuration, not the rawCapture node, as do applyConfig and
        // loadMaskingRules.
        ConfigNode rawCaptureNode = filters.getNode("rawCapture");
        if (!rawCaptureNode.isEmpty()) {
            Collection<ConfigNode> maskingNodes = rawCaptureNode.getNodes("masking");
            for (ConfigNode ruleNode : maskingNodes) {
                if (!ruleNode.isEmpty()) {
                    // A rule without urlRegex leaves this null, so compiling it throws, and the
                    // exception handler logs the failure and drops just that rule.
                    final String urlRegex = (String) ruleNode.get("urlRegex");
                    try {
                        Collection<IdentifierKey> requestMaskingRules = parseMaskActions("request", ruleNode);
                        Collection<IdentifierKey> responseMaskingRules = parseMaskActions("response", ruleNode);
                        Collection<String> headersToExclude = ruleNode.getCollection("headersToExclude", Collections.<String>emptyList());
                        Collection<String> headersToMask = ruleNode.getCollection("headersToMask", Collections.<String>emptyList());
                        Collection<String> urlPathAndParamsToMask = ruleNode.getCollection("urlPathAndParamsToMask", Collections.<String>emptyList());
                        // Reads the static flag as currently set; applyConfig calls this
                        // before parseFilterRules updates it.
                        int flag = caseInsensitive ? Pattern.CASE_INSENSITIVE : 0;
                        Pattern pattern = Pattern.compile(urlRegex, flag);

                        rules.add(new RuleSet(pattern, requestMaskingRules, responseMaskingRules, headersToExclude, headersToMask, urlPathAndParamsToMask));
                    } catch (Exception e) {
                        logger.log('e', "failed to compile regular expression=%s", urlRegex, e);
                    }
                }
            }
        }

        return rules;
    }

    public final Collection<IdentifierKey> parseMaskActions(String section, ConfigNode ruleNode) {
        ConfigNode maskingNode = ruleNode.getNode(section);
        // A TreeSet orders the actions and drops any that IdentifierKey's comparison treats as
        // equal.
        Collection<IdentifierKey> actions = new TreeSet<IdentifierKey>();
        if (!maskingNode.isEmpty()) {
            Collection<ConfigNode> userMaskingActions = maskingNode.getNodes("actions");
            for (ConfigNode maskingAction : userMaskingActions) {
                String actionType = maskingAction.getValue("actionType", "");
                String actionPattern = maskingAction.getValue("pattern", "");
                // Unknown or missing action types become 0, and the pattern is encoded with the
                // platform default charset.
                actions.add(new IdentifierKey(getActionType(actionType), actionPattern.getBytes()));
            }
        }
        return actions;
    }


    public final int getActionType(String inputType) {
        // For example, maskField gives 2 and any unlisted name gives 0.
        if (actionTypes.containsKey(inputType)) {
            return actionTypes.get(inputType);
        } else
            return 0;
    }

    /**
     * Replaces only the masking rules; the filter rules and the shared flag stay as they are.
     */
    public void loadMaskingRules(ConfigNode filters) {

        this.maskingRules = parseMaskingRules(filters);
    }




}
